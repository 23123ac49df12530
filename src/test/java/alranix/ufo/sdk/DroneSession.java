/*
 * Starts an in-process Drone on an H.264 clip file or on none, and registers itself as both UFOSDK
 * callbacks, recording what they report. Tests then wait on those records or on lines the drone
 * prints. Callers use start first, then connect or other SDK calls, and stop at the end. UFOSDK is
 * a shared singleton, so stop undoes everything a test may have opened. waitUntil drives the main
 * looper, where the recorded callbacks are delivered.
 */
package alranix.ufo.sdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import drone.Drone;

/**
 * Test helper: the drone stand-in run in-process, and what UFOSDK reports through its callbacks.
 */
public class DroneSession implements UFOSDK.UFOSDKCallback, UFOSDK.UFOSDKStateEventCallback {
    public static final String CLIP = "src/test/resources/drone/clip.h264";

    public final UFOSDK sdk = UFOSDK.shareInstance();
    /**
     * Every connect state in arrival order. The copy-on-write lists let callbacks add entries
     * while a test's condition iterates over them.
     */
    public final List<Boolean> connectStates = new CopyOnWriteArrayList<>();
    /** Each state event as {what, arg1}. */
    public final List<int[]> events = new CopyOnWriteArrayList<>();
    public final AtomicInteger decodedFrames = new AtomicInteger();
    /**
     * Written by onVideoData and read by test conditions; volatile makes each write visible to the
     * reading thread.
     */
    public volatile int frameWidth;
    public volatile int frameHeight;
    /** What the decoder hands on: the address of its decoded frame. */
    public volatile long framePointer;
    public Drone drone;

    public DroneSession start(String h264File, int resolution) throws IOException {
        // Screens opened by earlier tests may have left beauty copies on in the SDK singleton.
        sdk.setCreateBeauty(RuntimeEnvironment.getApplication(), false);
        drone = new Drone(System.out, h264File, resolution);
        drone.start();
        sdk.setSDKCallback(this);
        sdk.setSDKStateEventCallback(this);
        return this;
    }

    public void connect() {
        assertTrue(sdk.connect(RuntimeEnvironment.getApplication()));
        waitUntil("connected", () -> connectStates.contains(true));
    }

    public void waitForFrames(int count) {
        // The target counts from the frames already decoded, so earlier frames don't end the wait:
        // with 5 decoded and count 3, it ends at 8.
        int target = decodedFrames.get() + count;
        waitUntil(count + " decoded frames", () -> decodedFrames.get() >= target);
    }

    public void awaitDrone(String line) throws InterruptedException {
        // Fails unless the drone prints the line within 5000 ms.
        assertTrue("drone printed " + line, drone.awaitLine(line, 5000));
    }

    public boolean hasEvent(int what, int state) {
        // Both the event's what and its arg1 must match. Any earlier matching event counts,
        // because events are never cleared.
        for (int[] event : events) {
            if (event[0] == what && event[1] == state) {
                return true;
            }
        }
        return false;
    }

    /** Leaves the SDK singleton as a new test expects it: nothing open, no decoder, disconnected. */
    public void stop() throws InterruptedException {
        sdk.closeRecord();
        sdk.bkSDKStop();
        sdk.closeAudio();
        sdk.closeVideo();
        sdk.closeFlyCtrl();
        sdk.setScale(false, false);
        // A TF-play state of 0 stops the decoder thread, which closeVideo leaves running.
        sdk.onData(100, 0, reply(0x8F46, 0), 10);
        // A false from disconnect skips the wait.
        if (sdk.disconnect()) {
            waitUntil("disconnected", () -> !sdk.isConnected());
        }
        drone.stop();
        sdk.setSDKCallback(null);
        sdk.setSDKStateEventCallback(null);
    }

    /** A command reply payload as the drone sends it: code, state in byte 5, error in byte 6. */
    public static byte[] reply(int cmd, int state) {
        // Ten bytes framed by 0x7e and 0x0d, with the code big-endian in bytes 1 and 2 and the
        // error byte always 0: reply(0x8F46, 0) gives 7e 8f 46 04 00 00 00 00 00 0d.
        return new byte[] {0x7e, (byte) (cmd >> 8), (byte) cmd, 4, 0, (byte) state, 0, 0, 0, 0x0d};
    }

    /** Runs the main looper (where UFOSDK posts its callbacks) until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // Ten-second deadline. Each round idles the looper first, so callbacks posted since the
        // last round are delivered before the check. It then sleeps 20 ms to let the SDK's and the
        // drone's threads move on.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    @Override
    public void connectStateChange(boolean isConnected) {
        connectStates.add(isConnected);
    }

    @Override
    public void onVideoData(long timestamp, byte[] pData, int width, int height) {
        framePointer = timestamp;
        frameWidth = width;
        frameHeight = height;
        decodedFrames.incrementAndGet();
    }

    @Override
    public void onStateEvent(Message message) {
        events.add(new int[] {message.what, message.arg1});
    }
}
