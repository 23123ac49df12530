package alranix.ufo.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules UFOSDK applies to what the drone reports, fed to it as its parser hands them on. */
@RunWith(RobolectricTestRunner.class)
public class UFOSDKRulesTest {
    private final UFOSDK sdk = UFOSDK.shareInstance();

    @Test
    public void onlyATenByteLoginReplyChangesTheConnectState() {
        DroneSession session = new DroneSession();
        sdk.setSDKCallback(session);
        try {
            byte[] longer = new byte[11];
            System.arraycopy(DroneSession.reply(0x8F10, 4), 0, longer, 0, 10);
            sdk.onData(100, 0, longer, longer.length);
            assertFalse(sdk.isConnected());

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
        sdk.onVideoInfoChange(0, 0);
        sdk.onVideoInfoChange(0, 7);
        assertFalse(sdk.isVideoOpened());

        sdk.onVideoInfoChange(0, 6);
        assertTrue(sdk.isVideoOpened());
        // A TF-play state of 0 stops the decoder again.
        sdk.onData(100, 0, DroneSession.reply(0x8F46, 0), 10);
        assertFalse(sdk.isVideoOpened());
    }
}
