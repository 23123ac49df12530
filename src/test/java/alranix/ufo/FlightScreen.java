/*
 * Drives one flight screen in Robolectric tests. The constructor resets SDK state, starts a Drone,
 * opens the screen through its home screen button and waits until UFOSDK reports a connection.
 * Tests then click, touch or feed heard words, advance the main looper, and poll the drone's
 * printed lines to check the fly-control packets it received. close must be called at the end so
 * that the next test starts with a disconnected SDK and no running drone.
 */
package alranix.ufo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

import alranix.ufo.sdk.DroneSession;
import alranix.ufo.sdk.UFOSDK;
import alranix.ufo.sdk.utils.FileUtil;
import alranix.ufo.sdk.view.GLBaseView;
import drone.Drone;

/**
 * Test helper: a flight screen opened from the home screen against the drone stand-in.
 */
public class FlightScreen<T extends Activity> {
    public final Drone drone;
    public final ActivityController<T> controller;
    public final T activity;

    public FlightScreen(int button, Class<T> screen) throws Exception {
        // Gives every media source a 100 ms duration, so MediaPlayer use in the screen has media
        // info under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Screens opened by earlier tests may have left beauty copies on in the SDK singleton.
        UFOSDK.shareInstance().setCreateBeauty(RuntimeEnvironment.getApplication(), false);
        // A phone's storage stays put; each test here gets its own, which the SDK's root follows.
        FileUtil.ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
        drone = new Drone(System.out, null, 2);
        drone.start();
        controller = HomeScreen.open(button, screen).setup();
        activity = controller.get();
        // Blocks until the SDK singleton reports a connection to the drone started above.
        DroneSession.waitUntil("connected", () -> UFOSDK.shareInstance().isConnected());
    }

    /** Waits until decoded frames reach the GL view with the given id. */
    public void awaitVideo(int glViewId) throws Exception {
        // Reads the private mDataPtr by reflection; a non-zero value is taken to mean that a frame
        // was handed to the view.
        final GLBaseView view = (GLBaseView) activity.findViewById(glViewId);
        final Field pointer = GLBaseView.class.getDeclaredField("mDataPtr");
        pointer.setAccessible(true);
        DroneSession.waitUntil("video on the GL view", () -> {
            try {
                return pointer.getLong(view) != 0;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public void click(int id) {
        // performClick returns false when the view has no click listener, so the assertion catches
        // an unwired button and names its resource.
        assertTrue("clicked " + activity.getResources().getResourceEntryName(id),
                activity.findViewById(id).performClick());
        idle();
    }

    /** Waits until the drone prints a new fly-control packet containing text. */
    public void awaitPacket(String text) throws InterruptedException {
        // Counts the matching lines first, so only a packet printed after this call ends the wait.
        // The main looper is idled between polls, and the test fails after 5 seconds.
        int before = drone.countLines(text);
        long end = System.currentTimeMillis() + 5000;
        while (drone.countLines(text) <= before) {
            assertTrue("a packet with " + text, System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    /** Packets the drone prints from now on, waiting a little for them. */
    public int packetsDuring(long millis) throws InterruptedException {
        // Unlike awaitPacket, this sleeps on the test thread without idling the looper.
        int before = drone.countLines("fly-control: ");
        Thread.sleep(millis);
        return drone.countLines("fly-control: ") - before;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's delayed work (bit pulses, recentring) run. */
    public static void advance(long millis) {
        // idleFor moves Robolectric's clock forward and runs the tasks due in that window, whereas
        // idle runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Speaks words into a push-to-talk view: press, then release. */
    public static void hear(View talk, String words) {
        // The property is set before the press and stays set for later calls until it is
        // overwritten.
        System.setProperty("pocketsphinx.heard", words);
        touch(talk, MotionEvent.ACTION_DOWN, 1, 1);
        touch(talk, MotionEvent.ACTION_UP, 1, 1);
        idle();
    }

    /** A heard "takeoff" pulses the take-off flag (bit 0) for a second, "land" the land flag (bit 1). */
    public void hearsTakeOffAndLand(View talk) throws InterruptedException {
        hear(talk, "takeoff");
        awaitPacket("flags=takeoff");
        // The one-second pulse runs on looper time, so advance, not a sleep, ends it; awaitPacket
        // then waits for a packet with no flags.
        advance(1000);
        awaitPacket("flags=-");
        hear(talk, "land");
        awaitPacket("flags=land");
        advance(1000);
        awaitPacket("flags=-");
    }

    /** Closes the screen and leaves the SDK disconnected, then stops the drone. */
    public void close() throws InterruptedException {
        controller.pause().stop().destroy();
        // Waits for disconnection only when disconnect reports that it started one.
        if (UFOSDK.shareInstance().disconnect()) {
            DroneSession.waitUntil("disconnected", () -> !UFOSDK.shareInstance().isConnected());
        }
        UFOSDK.shareInstance().onData(100, 0, DroneSession.reply(0x8F46, 0), 10);
        drone.stop();
    }
}
