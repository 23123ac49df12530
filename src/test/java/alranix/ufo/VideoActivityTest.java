/*
 * Tests VideoActivity by reading, through FlightScreen, the packets the drone logs; the screen is
 * opened fresh from the home screen's fly button before each test. stick() gives a stick a 320 px
 * surface, and drag() moves it while leaving the finger down, so the deflection holds. Private
 * MediaPlayer fields are read by reflection to check which sound started. Expected channel values
 * are 128 plus the current speed level's cap scaled by deflection over range.
 * FlightScreen.advance() moves time past pulses and recentring.
 */
package alranix.ufo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import alranix.ufo.sdk.DroneSession;
import alranix.ufo.sdk.UFOSDK;
import alranix.ufo.sdk.utils.FileUtil;
import alranix.ufo.sdk.view.UPHandView;
import ufo.module.view.CFRudder;

/** The main flight screen, opened from the home screen, against the drone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    /**
     * Opened anew in open() and closed in close(), so each test starts on a fresh screen.
     */
    private FlightScreen<VideoActivity> mScreen;

    @Before
    public void open() throws Exception {
        // Deletes saved camera files, so the null checks on the photo and video lists pass only
        // for files that this test saves.
        FileUtil.deleteFile(new File(FileUtil.getCamUidPath(UFOSDK.shareInstance().getFileDirectory())));
        mScreen = new FlightScreen<>(R.id.btn_fly, VideoActivity.class);
    }

    @After
    public void close() throws Exception {
        // Clears a heard word that a test may have left in this property.
        System.clearProperty("pocketsphinx.heard");
        mScreen.close();
    }

    private VideoActivity activity() {
        return mScreen.activity;
    }

    /** A stick laid out 320 px square: centre 160, range 160 - 28 = 132. */
    private CFRudder stick(int id) {
        CFRudder rudder = (CFRudder) activity().findViewById(id);
        // Calls surfaceChanged by hand so that the rudder takes the 320 by 320 size its centre and
        // range are computed from.
        rudder.surfaceChanged(rudder.getHolder(), PixelFormat.RGBA_8888, 320, 320);
        return rudder;
    }

    private static void drag(View view, float dx, float dy) {
        // Presses at the centre and moves by (dx, dy) without lifting, so the stick stays
        // deflected until a later ACTION_UP.
        FlightScreen.touch(view, MotionEvent.ACTION_DOWN, 160, 160);
        FlightScreen.touch(view, MotionEvent.ACTION_MOVE, 160 + dx, 160 + dy);
    }

    private Object field(Object owner, Class<?> type, String name) throws Exception {
        // Looks the field up on the given class rather than on the owner's runtime class, so a
        // field declared in a superclass is reached by naming that class, as with CFFlyView.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private boolean started(String player) throws Exception {
        MediaPlayer mp = (MediaPlayer) field(activity(), VideoActivity.class, player);
        // A player that was never created counts as not started.
        return mp != null && shadowOf(mp).getState() == ShadowMediaPlayer.State.STARTED;
    }

    @Test
    public void showsVideoAndSendsControlPacketsThroughPauseAndResume() throws Exception {
        mScreen.awaitVideo(R.id.gl_view);
        // No control packets flow before the control button is pressed.
        assertEquals(0, mScreen.packetsDuring(300));

        mScreen.click(R.id.iv_ctrl);
        mScreen.awaitPacket("roll=128 pitch=128 throttle=128 yaw=128 flags=-");
        // Accepts 14 to 26 packets in one second, a window centred on 20.
        int perSecond = mScreen.packetsDuring(1000);
        assertTrue("packets in a second: " + perSecond, perSecond >= 14 && perSecond <= 26);

        mScreen.controller.pause();
        // The sleep gives sending time to stop before the silent 300 ms window is counted.
        Thread.sleep(200);
        assertEquals(0, mScreen.packetsDuring(300));
        mScreen.controller.resume();
        assertTrue(mScreen.packetsDuring(500) >= 5);
    }

    @Test
    public void sticksFollowTheSpeedLevelAndTheLimitDropsTheThrottle() throws Exception {
        mScreen.click(R.id.iv_ctrl);
        CFRudder right = stick(R.id.rd_right);
        // Speed level 2 caps roll and pitch at 80: a half deflection gives 40.
        drag(right, 66, -33);
        // dy -33 is a quarter of 132, so pitch rises by 20 to 148; an upward drag raises pitch.
        mScreen.awaitPacket("roll=168 pitch=148 throttle=128 yaw=128");
        // Lifting the finger returns roll and pitch to 128.
        FlightScreen.touch(right, MotionEvent.ACTION_UP, 226, 127);
        mScreen.awaitPacket("roll=128 pitch=128");

        // One press moves to level 3, where half deflection gives roll 192, implying a cap of 128.
        // A second press wraps back to level 1 with cap 40, giving 148.
        mScreen.click(R.id.iv_speed);
        drag(right, 66, 0);
        mScreen.awaitPacket("roll=192");
        mScreen.click(R.id.iv_speed);
        drag(right, 66, 0);
        mScreen.awaitPacket("roll=148");

        // The left stick: throttle over the whole range, yaw by the speed cap.
        CFRudder left = stick(R.id.rd_left);
        drag(left, -66, -66); // speed level 1 now: yaw moves by 40 * 66 / 132
        // Throttle spans the full 128 in both directions: -66 is half of 132 upward, so 128 + 64 =
        // 192.
        mScreen.awaitPacket("throttle=192 yaw=108");
        mScreen.click(R.id.iv_limit);
        // The limit button drops throttle to 0 while the stick is still held.
        mScreen.awaitPacket("throttle=0");
    }

    @Test
    public void stickMappingsByRudderTypeAndSpeedLevel() {
        // Calls onRudderCallback directly with a range of 100 instead of touching, then reads
        // channels 1 to 4 as roll, pitch, throttle and yaw.
        CFRudder rudder = (CFRudder) activity().findViewById(R.id.rd_left);
        // Fetched once before the loop, so the checks rely on init() and the callback writing into
        // this same array.
        int[] channels = activity().mFlyCtrl.rudderData;
        Object[][] cases = {
                // type, speed level, dx, dy -> roll, pitch, throttle, yaw
                {CFRudder.RudderType.LEFT_RUDDER, 1, 50, -100, 128, 128, 256, 148},
                {CFRudder.RudderType.LEFT_RUDDER_MODE2, 2, -50, 100, 128, 48, 128, 88},
                {CFRudder.RudderType.LEFT_RUDDER_MODE2_GRAVITY, 3, 100, 100, 128, 128, 128, 256},
                {CFRudder.RudderType.RIGHT_RUDDER, 3, -100, -50, 0, 192, 128, 128},
                {CFRudder.RudderType.RIGHT_RUDDER_MODE2, 1, 100, 50, 168, 128, 64, 128},
                {CFRudder.RudderType.RIGHT_RUDDER_MODE2_GRAVITY, 2, 100, -100, 128, 128, 256, 128},
        };
        // Worked example, case one: LEFT_RUDDER at level 1 with dy -100, which is full up, gives
        // throttle 128 + 128 = 256. Its dx of 50 is half the range, giving yaw 128 + 40 / 2 = 148.
        // Both gravity types leave roll and pitch at 128 even at full deflection.
        for (Object[] c : cases) {
            // Resets the channels so that no case inherits the previous case's values.
            activity().mFlyCtrl.init();
            activity().mFlyCtrl.speedLevel = (Integer) c[1];
            rudder.setRudderType((CFRudder.RudderType) c[0]);
            activity().onRudderCallback(rudder, (Integer) c[2], (Integer) c[3], 100);
            for (int channel = 1; channel <= 4; channel++) {
                assertEquals(c[0] + " channel " + channel, c[3 + channel], channels[channel]);
            }
        }
    }

    @Test
    public void trimsOffsetTheirChannelsWithTheirSounds() throws Exception {
        mScreen.click(R.id.iv_ctrl);
        // Each trim step moves its channel by one. Right add gives roll 129 with the side sound,
        // and stepping back to centre plays the centre sound.
        mScreen.click(R.id.iv_right_add);
        mScreen.awaitPacket("roll=129 pitch=128 throttle=128 yaw=128");
        assertTrue(started("mMpSide"));
        mScreen.click(R.id.iv_right_minus);
        mScreen.awaitPacket("roll=128 pitch=128 throttle=128 yaw=128");
        assertTrue(started("mMpCenter"));

        // Portrait add lowers pitch to 127 and left minus lowers yaw to 127; two presses of left
        // add then take yaw to 129.
        mScreen.click(R.id.iv_portrait_add);
        mScreen.click(R.id.iv_left_minus);
        mScreen.awaitPacket("roll=128 pitch=127 throttle=128 yaw=127");
        mScreen.click(R.id.iv_left_add);
        mScreen.click(R.id.iv_left_add);
        mScreen.awaitPacket("yaw=129");
    }

    @Test
    public void gyroscopeTiltMovesRollAndPitch() throws Exception {
        SensorManager sensors = (SensorManager) activity().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        mScreen.click(R.id.iv_ctrl);
        // The sensor is added before the gyroscope button is pressed, so the screen can find it
        // when the button turns tilt on.
        mScreen.click(R.id.iv_gyroscope);

        // y 5 m/s² gives 40 of 64 after the dead zone, x 3 m/s² gives 20.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {3f, 5f, 9f}).build());
        mScreen.awaitPacket("roll=178 pitch=103 throttle=128 yaw=128");

        // A second press turns tilt off, and roll and pitch return to 128.
        mScreen.click(R.id.iv_gyroscope);
        mScreen.awaitPacket("roll=128 pitch=128 throttle=128 yaw=128");
    }

    @Test
    public void modeButtonsSetAndPulseTheirFlags() throws Exception {
        mScreen.click(R.id.iv_ctrl);
        // Headless and around combine in the flags, and pressing each one again clears it.
        mScreen.click(R.id.iv_headless);
        mScreen.awaitPacket("flags=headless");
        mScreen.click(R.id.iv_around);
        mScreen.awaitPacket("flags=headless,around");
        mScreen.click(R.id.iv_headless);
        mScreen.click(R.id.iv_around);
        mScreen.awaitPacket("flags=-");

        // The take-off button toggles: the first press pulses takeoff and the second pulses land,
        // each for the second that advance(1000) passes.
        mScreen.click(R.id.iv_takeoff);
        mScreen.awaitPacket("flags=takeoff");
        FlightScreen.advance(1000);
        mScreen.awaitPacket("flags=-");
        mScreen.click(R.id.iv_takeoff);
        mScreen.awaitPacket("flags=land");
        FlightScreen.advance(1000);

        // Emergency is followed by calibration, and the calibration pulse has ended once two
        // seconds pass.
        mScreen.click(R.id.iv_emergency);
        mScreen.awaitPacket("flags=emergency");
        FlightScreen.advance(1000);
        mScreen.click(R.id.iv_calibration);
        mScreen.awaitPacket("flags=calibrate");
        FlightScreen.advance(2000);
        mScreen.awaitPacket("flags=-");

        // Roll arms for 5 s; a stick pushed past 32 then pulses the roll bit for 500 ms.
        mScreen.click(R.id.iv_roll);
        // The roll button stays disabled while roll is armed.
        assertFalse(activity().findViewById(R.id.iv_roll).isEnabled());
        // A full 132 px drag gives roll 128 + 80 = 208 at level 2, which is past 32, so the roll
        // bit is set.
        drag(stick(R.id.rd_right), 132, 0);
        mScreen.awaitPacket("roll=208 pitch=128 throttle=128 yaw=128 flags=roll");
        // After the 5 s arming time the button is enabled again, and with the stick still held
        // only the flag clears.
        FlightScreen.advance(5000);
        assertTrue(activity().findViewById(R.id.iv_roll).isEnabled());
        mScreen.awaitPacket("roll=208 pitch=128 throttle=128 yaw=128 flags=-");
    }

    @Test
    public void photoAndRecordSaveFilesAndTheRecordClockRuns() throws Exception {
        mScreen.awaitVideo(R.id.gl_view);
        UFOSDK sdk = UFOSDK.shareInstance();
        mScreen.click(R.id.iv_snapshot);
        DroneSession.waitUntil("a photo", () -> sdk.getPictureFiles() != null);
        // The snapshot sound must have started together with the photo.
        assertTrue(started("mMpSnapshot"));

        mScreen.click(R.id.iv_record);
        assertTrue(sdk.isRecordOpened());
        TextView clock = (TextView) activity().findViewById(R.id.tv_record_time);
        // Waits until the clock shows two seconds of recording; stopping the recording then
        // empties the clock.
        DroneSession.waitUntil("the record clock", () -> "00:00:02".contentEquals(clock.getText()));
        mScreen.click(R.id.iv_record);
        assertFalse(sdk.isRecordOpened());
        assertEquals("", clock.getText().toString());
        DroneSession.waitUntil("a video", () -> sdk.getRecordFiles() != null);

        // The drone's own buttons do the same.
        mScreen.drone.press("record");
        // A record press on the drone starts recording, and the clock then shows text.
        DroneSession.waitUntil("recording from the drone", () -> clock.getText().length() > 0);
        assertTrue(sdk.isRecordOpened());
        mScreen.drone.press("record");
        DroneSession.waitUntil("stopped from the drone", () -> !sdk.isRecordOpened());
        // Counts photos before the drone's photo press, so the new file shows up as a larger list.
        int photos = sdk.getPictureFiles().size();
        Thread.sleep(1100); // photo names have one-second resolution
        mScreen.drone.press("photo");
        DroneSession.waitUntil("a photo from the drone", () -> sdk.getPictureFiles().size() > photos);
    }

    @Test
    public void pathFlightDrivesRollAndPitchByTheRatio() throws Exception {
        mScreen.click(R.id.iv_ctrl);
        mScreen.click(R.id.iv_path);
        View path = ShadowDialog.getLatestDialog().findViewById(R.id.pathview);
        // The ratio button is pressed once before drawing, and the expected roll uses a ratio of
        // 2.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_path_ratio).performClick();

        // A path drawn 40 px to the right is flown 4 px a step: roll 128 + 4 * 5 * ratio 2.
        FlightScreen.touch(path, MotionEvent.ACTION_DOWN, 100, 200);
        FlightScreen.touch(path, MotionEvent.ACTION_MOVE, 120, 200);
        FlightScreen.touch(path, MotionEvent.ACTION_MOVE, 140, 200);
        FlightScreen.touch(path, MotionEvent.ACTION_UP, 140, 200);
        mScreen.awaitPacket("roll=168 pitch=128");
        // While the path is being flown, the fly view holds a non-null aircraft point, which is
        // read by reflection.
        assertNotNull(field(path, ufo.module.view.CFFlyView.class, "mPointAircraft"));
        // Roll returns to 128 once the path ends.
        mScreen.awaitPacket("roll=128 pitch=128");

        ShadowDialog.getLatestDialog().findViewById(R.id.iv_path_exit).performClick();
        // The exit button dismisses the path dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aHeardCommandMovesItsChannelAndRecentres() throws Exception {
        mScreen.click(R.id.iv_ctrl);
        mScreen.click(R.id.iv_voice);
        View talk = ShadowDialog.getLatestDialog().findViewById(R.id.iv_speech_input);

        // 'up' raises throttle by 40 to 168, and advance(1000) passes the hold so that every
        // channel recentres.
        FlightScreen.hear(talk, "up");
        mScreen.awaitPacket("throttle=168");
        FlightScreen.advance(1000);
        mScreen.awaitPacket("roll=128 pitch=128 throttle=128 yaw=128");

        // 'forward' raises pitch by 80 to 208.
        FlightScreen.hear(talk, "forward");
        mScreen.awaitPacket("pitch=208");
        mScreen.awaitPacket("roll=128 pitch=128 throttle=128 yaw=128");
        mScreen.hearsTakeOffAndLand(talk);

        // A word the grammar lacks does nothing.
        int forward = mScreen.drone.countLines("pitch=208");
        FlightScreen.hear(talk, "hello");
        // 300 ms of packets give any move time to show up; the count of pitch 208 lines must stay
        // the same.
        mScreen.packetsDuring(300);
        assertEquals(forward, mScreen.drone.countLines("pitch=208"));
    }

    @Test
    public void theMainTalkButtonHearsBeforeTheVoiceDialogOpens() throws Exception {
        mScreen.click(R.id.iv_ctrl);
        // The talk button in the activity works without any dialog open.
        FlightScreen.hear(activity().findViewById(R.id.iv_speech_input), "up");
        mScreen.awaitPacket("throttle=168");
    }

    @Test
    public void aHandSignalCountsDownThenTakesAPhoto() throws Exception {
        mScreen.awaitVideo(R.id.gl_view);
        ReadyView ready = (ReadyView) activity().findViewById(R.id.readView);
        activity().onHandSignal(1, 0, 0, 10, 10);
        // idle() runs the tasks that onHandSignal posted, after which the countdown view is
        // visible.
        FlightScreen.idle();
        assertEquals(View.VISIBLE, ready.getVisibility());
        // Calls surfaceCreated by hand, then waits for the photo and checks that the view has
        // hidden again.
        ready.surfaceCreated(ready.getHolder());
        DroneSession.waitUntil("a photo after the countdown", () -> UFOSDK.shareInstance().getPictureFiles() != null);
        assertEquals(View.GONE, ready.getVisibility());
    }

    @Test
    public void dualScreenReverseThumbAndBack() throws Exception {
        mScreen.awaitVideo(R.id.gl_view);
        // Dual-screen mode hides the top menu and shows the menu button, which brings the top menu
        // back.
        mScreen.click(R.id.iv_twoscreen);
        assertEquals(View.GONE, activity().findViewById(R.id.ll_top_menu).getVisibility());
        assertEquals(View.VISIBLE, activity().findViewById(R.id.iv_menu).getVisibility());
        mScreen.click(R.id.iv_menu);
        assertEquals(View.VISIBLE, activity().findViewById(R.id.ll_top_menu).getVisibility());

        mScreen.click(R.id.iv_rev);
        // Reverse must show up as a flip line in the drone's log within 5 s.
        assertTrue(mScreen.drone.awaitLine("flip", 5000));

        UPHandView hand = (UPHandView) activity().findViewById(R.id.track_view);
        // Thumb shows the tracking view and turns native detection and tracking on; a second press
        // hides the view and stops tracking.
        mScreen.click(R.id.iv_thumb);
        assertEquals(View.VISIBLE, hand.getVisibility());
        DroneSession.waitUntil("hand detection on", () -> hand.nativeIsHandEnable() && hand.nativeIsHandTrackEnable());
        mScreen.click(R.id.iv_thumb);
        assertEquals(View.GONE, hand.getVisibility());
        assertFalse(hand.nativeIsHandTrackEnable());

        // Back finishes the activity, and the drone's log must show a logout within 5 s.
        mScreen.click(R.id.iv_back);
        assertTrue(activity().isFinishing());
        assertTrue(mScreen.drone.awaitLine("logout", 5000));
    }
}
