/*
 * Drives the UFOSDK singleton directly through onData and onVideoInfoChange, with payloads built
 * by DroneSession.reply and no drone running. It reads private fields by reflection to see which
 * decoder and audio thread are live. Tests that start a decoder stop it again with a TF-play state
 * of 0, so the next test finds none.
 */
package alranix.ufo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import alranix.ufo.sdk.thread.ADecoder;

/** The rules UFOSDK applies to what the drone reports, fed to it as its parser hands them on. */
@RunWith(RobolectricTestRunner.class)
public class UFOSDKRulesTest {
    /**
     * The singleton outlives each test, so every test restores what it changed, inside a finally
     * where a failed assertion could otherwise skip it.
     */
    private final UFOSDK sdk = UFOSDK.shareInstance();

    @Test
    public void onlyATenByteLoginReplyChangesTheConnectState() {
        DroneSession session = new DroneSession();
        sdk.setSDKCallback(session);
        try {
            // Eleven bytes whose first ten are a valid reply: the extra byte alone keeps the state
            // unchanged.
            byte[] longer = new byte[11];
            System.arraycopy(DroneSession.reply(0x8F10, 4), 0, longer, 0, 10);
            sdk.onData(100, 0, longer, longer.length);
            assertFalse(sdk.isConnected());

            // State 4 connects and state 0 below disconnects. isConnected changes at once, while
            // the callback waits for the main looper.
            sdk.onData(100, 0, DroneSession.reply(0x8F10, 4), 10);
            assertTrue(sdk.isConnected());
            DroneSession.waitUntil("connected", () -> session.connectStates.contains(true));

            sdk.onData(100, 0, DroneSession.reply(0x8F10, 0), 10);
            assertFalse(sdk.isConnected());
        } finally {
            sdk.setSDKCallback(null);
        }
    }

    @Test
    public void resolutionCodesOutsideTheTableStartNoDecoder() {
        // Codes 0 and 7 fall outside the table; 6 opens video.
        sdk.onVideoInfoChange(0, 0);
        sdk.onVideoInfoChange(0, 7);
        assertFalse(sdk.isVideoOpened());

        sdk.onVideoInfoChange(0, 6);
        assertTrue(sdk.isVideoOpened());
        // A TF-play state of 0 stops the decoder again.
        sdk.onData(100, 0, DroneSession.reply(0x8F46, 0), 10);
        assertFalse(sdk.isVideoOpened());
    }

    /**
     * Reads a private field declared on the given class itself by reflection.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void aRepeatedTfPlayingStateReplacesTheRunningDecoderAndPlayer() throws Exception {
        sdk.onVideoInfoChange(0, 6);
        sdk.onData(100, 0, DroneSession.reply(0x8F46, 2), 10);
        // Captured after the first playing state, before the repeat replaces them.
        ADecoder decoder = (ADecoder) field(UFOSDK.class, sdk, "mDecodeThread");
        Thread player = (Thread) field(UFOSDK.class, sdk, "mAudioThread");
        try {
            sdk.onData(100, 0, DroneSession.reply(0x8F46, 2), 10);
            assertNotSame(decoder, field(UFOSDK.class, sdk, "mDecodeThread"));
            // The replaced decoder is told to stop, and its audio thread must end within two
            // seconds.
            assertFalse((Boolean) field(ADecoder.class, decoder, "isPlaying"));
            player.join(2000);
            assertFalse(player.isAlive());
        } finally {
            sdk.onData(100, 0, DroneSession.reply(0x8F46, 0), 10);
        }
    }

    @Test
    public void theScaleTargetFollowsEachNewResolution() throws Exception {
        sdk.setScale(true, false);
        try {
            sdk.onVideoInfoChange(0, 2); // 640x480 is scaled to 1280x720
            assertEquals(1280, field(UFOSDK.class, sdk, "scaleWidth"));
            sdk.onVideoInfoChange(0, 1); // 320x240 keeps its own size
            assertEquals(320, field(UFOSDK.class, sdk, "scaleWidth"));
        } finally {
            sdk.setScale(false, false);
            sdk.onData(100, 0, DroneSession.reply(0x8F46, 0), 10);
        }
    }

    @Test
    public void aStateMessageForAClearedListenerIsDropped() {
        DroneSession session = new DroneSession();
        sdk.setSDKStateEventCallback(session);
        // The state message is posted while the listener is set, but it is delivered only when the
        // looper idles, after the listener has been cleared.
        sdk.onData(100, 0, DroneSession.reply(0x8F11, 2), 10);
        sdk.setSDKStateEventCallback(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(session.events.isEmpty());
    }
}
