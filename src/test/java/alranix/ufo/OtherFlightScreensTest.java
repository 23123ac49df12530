/*
 * Drives the GZ, GZZ, DW and test flight screens through FlightScreen, which opens each one from
 * its home-screen button and watches the packets the drone receives. Each test opens one screen
 * with open(), which stores it in mScreen, and every helper reads mScreen, so open() must come
 * first. flies() checks the video, the packet stream across a pause and resume, and one saved
 * photo and one saved video; leavingScansTheSavedFiles() later depends on those files. tilt()
 * reaches only listeners that are already registered, so the tests add the sensor with
 * accelerometer() and press the gyroscope button before tilting.
 */
package alranix.ufo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;

import alranix.ufo.sdk.DroneSession;
import alranix.ufo.sdk.UFOSDK;
import alranix.ufo.sdk.utils.FileUtil;
import ufo.module.setting.SettingConfig;

/** GZVideoActivity, GZZVideoActivity, DWVideoActivity and TestVideoActivity against the drone. */
@RunWith(RobolectricTestRunner.class)
public class OtherFlightScreensTest {
    /**
     * The screen opened last, which close() shuts after each test. A test that opens a second
     * screen must close the first one itself, because open() overwrites this field.
     */
    private FlightScreen<?> mScreen;

    @Before
    public void clean() {
        // Deletes the camera folder. The waits in flies() treat a non-null picture or record list
        // as the first saved file, so leftover files would let them pass at once.
        FileUtil.deleteFile(new File(FileUtil.getCamUidPath(UFOSDK.shareInstance().getFileDirectory())));
    }

    @After
    public void close() throws Exception {
        // Removes a heard word that a test set through this property, such as the test screen's
        // test does, so it cannot leak into the next test.
        System.clearProperty("pocketsphinx.heard");
        if (mScreen != null) {
            mScreen.close();
        }
    }

    /**
     * Generic so that a test gets the activity in its own type, as the GZ gyroscope test does when
     * it reads mIsSensorOpened.
     */
    private <T extends Activity> T open(int button, Class<T> screen) throws Exception {
        FlightScreen<T> flight = new FlightScreen<>(button, screen);
        mScreen = flight;
        return flight.activity;
    }

    /** Video, then control packets on, through a pause and a resume; photo and record. */
    private void flies() throws Exception {
        // Waits for video, then turns control on; the wait that follows sees the first packet with
        // no flags set.
        mScreen.awaitVideo(R.id.gl_view);
        mScreen.click(R.id.iv_ctrl);
        mScreen.awaitPacket("flags=-");
        // Requires at least six packets in half a second. The sleep after pause() gives sending
        // time to stop before the 300 ms count, which must be zero.
        assertTrue(mScreen.packetsDuring(500) >= 6);
        mScreen.controller.pause();
        Thread.sleep(200);
        assertEquals(0, mScreen.packetsDuring(300));
        mScreen.controller.resume();
        assertTrue(mScreen.packetsDuring(500) >= 5);

        // Waits for video again after the resume before taking the photo and starting a recording.
        mScreen.awaitVideo(R.id.gl_view);
        UFOSDK sdk = UFOSDK.shareInstance();
        mScreen.click(R.id.iv_snapshot);
        // Because clean() removed all files, a non-null list marks the first photo saved by this
        // test.
        DroneSession.waitUntil("a photo", () -> sdk.getPictureFiles() != null);
        // The first record click opens a recording and the second closes it, after which a video
        // file is listed.
        mScreen.click(R.id.iv_record);
        assertTrue(sdk.isRecordOpened());
        mScreen.click(R.id.iv_record);
        DroneSession.waitUntil("a video", () -> sdk.getRecordFiles() != null);
    }

    private Sensor accelerometer() {
        // Adds an accelerometer to Robolectric's shadow sensor manager so the screen can find it
        // when the gyroscope button is pressed.
        SensorManager sensors = (SensorManager) mScreen.activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        return accelerometer;
    }

    /** Tilts the phone: y 5 m/s² gives roll 128 + 40 * 80 / 64, x 3 m/s² pitch 128 - 20 * 80 / 64. */
    private void tilt(Sensor accelerometer) {
        // Delivers one reading of x 3, y 5, z 9 to the listeners registered at that moment.
        // Listeners registered later never get it, so tests tilt again after a state change, as
        // the GZZ stick test does.
        SensorManager sensors = (SensorManager) mScreen.activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {3f, 5f, 9f}).build());
    }

    /** The separate take-off and landing buttons pulse bits 0 and 1 for a second. */
    private void takeOffAndLand() throws Exception {
        // advance(1000) moves the test clock past the one-second pulse, so the flags return to '-'
        // before the landing button is pressed.
        mScreen.click(R.id.iv_take_off);
        mScreen.awaitPacket("flags=takeoff");
        FlightScreen.advance(1000);
        mScreen.awaitPacket("flags=-");
        mScreen.click(R.id.iv_landing);
        mScreen.awaitPacket("flags=land");
        FlightScreen.advance(1000);
        mScreen.awaitPacket("flags=-");
    }

    /** The Wi-Fi button (shown when the app name asks for it) opens the signal page. */
    private void wifiButtonOpensTheSignalPage() {
        View wifi = mScreen.activity.findViewById(R.id.iv_wifi);
        assertEquals(View.GONE, wifi.getVisibility()); // this app's name does not ask for it
        ((View.OnClickListener) mScreen.activity).onClick(wifi);
        // The intent that was started must name WaveActivity.
        assertEquals(WaveActivity.class.getName(),
                shadowOf(mScreen.activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Leaving the screen scans the photo and video it saved (under the phone's UFO folder). */
    private void leavingScansTheSavedFiles() throws Exception {
        UFOSDK sdk = UFOSDK.shareInstance();
        // Clears earlier scan records so that only the paths scanned by this pause count.
        ShadowMediaScannerConnection.reset();
        // Pausing triggers the scan. get(0) relies on flies() having saved one photo and one
        // video.
        mScreen.controller.pause();
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(sdk.getPictureFiles().get(0).getAbsolutePath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(sdk.getRecordFiles().get(0).getAbsolutePath()));
        // Resumes the screen so that close() in the teardown meets a resumed screen.
        mScreen.controller.resume();
    }

    @Test
    public void gzFliesAndRestoresTheMirroredPortraitTrim() throws Exception {
        // Sets three stored trim offsets. The third, 60, sits four below 64, and after flies() the
        // test expects pitch 124, which is four below 128.
        SettingConfig.setTrimOffset(RuntimeEnvironment.getApplication(), 1, 64);
        SettingConfig.setTrimOffset(RuntimeEnvironment.getApplication(), 2, 64);
        SettingConfig.setTrimOffset(RuntimeEnvironment.getApplication(), 3, 60);
        open(R.id.btn_fly_gz, GZVideoActivity.class);
        flies();
        mScreen.awaitPacket("roll=128 pitch=124 throttle=128 yaw=128");
        // One step of the portrait trim moves the stored value by one from where it was.
        mScreen.click(R.id.iv_portrait_add);
        // The add button lowers pitch from 124 to 123, which is the mirrored direction.
        mScreen.awaitPacket("roll=128 pitch=123 throttle=128 yaw=128");
    }

    @Test
    public void gzVoiceDialogAndGyroscope() throws Exception {
        GZVideoActivity activity = open(R.id.btn_fly_gz, GZVideoActivity.class);
        // Control is turned on before the voice button. On this screen the voice button opens a
        // dialog that holds the talk button.
        mScreen.click(R.id.iv_ctrl);
        mScreen.click(R.id.iv_voice);
        View talk = ShadowDialog.getLatestDialog().findViewById(R.id.iv_speech_input);
        FlightScreen.hear(talk, "anticlockwise");
        // 'anticlockwise' gives yaw 48, which is 128 minus 80.
        mScreen.awaitPacket("yaw=48");
        // Moves the clock on before the next word. 'left' then puts roll at 48, and the next wait
        // sees it back at 128.
        FlightScreen.advance(500);
        FlightScreen.hear(talk, "left");
        mScreen.awaitPacket("roll=48 pitch=128 throttle=128 yaw=128");
        mScreen.awaitPacket("roll=128 pitch=128 throttle=128 yaw=128");
        mScreen.hearsTakeOffAndLand(talk);
        // Closes the voice dialog before the gyroscope part of the test.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_speech_exit).performClick();

        Sensor sensor = accelerometer();
        mScreen.click(R.id.iv_gyroscope);
        tilt(sensor);
        // On this screen the tilt gives roll 178 and pitch 103 with no stick held, and the
        // activity records the sensor as opened.
        mScreen.awaitPacket("roll=178 pitch=103");
        assertTrue(activity.mIsSensorOpened);
    }

    @Test
    public void gzzFliesWithTakeOffLandingPushToTalkAndWifi() throws Exception {
        open(R.id.btn_fly_gzz, GZZVideoActivity.class);
        flies();
        takeOffAndLand();

        // Here the talk button belongs to the activity itself and becomes visible once the voice
        // button is pressed; no dialog is involved.
        View talk = mScreen.activity.findViewById(R.id.iv_speech_input);
        mScreen.click(R.id.iv_voice);
        assertEquals(View.VISIBLE, talk.getVisibility());
        FlightScreen.hear(talk, "right");
        // 'right' moves roll to 208 and holds it there. 'up' then raises throttle to 168 while
        // roll stays at 208, and after advance(1000) only throttle returns to 128.
        mScreen.awaitPacket("roll=208");
        FlightScreen.hear(talk, "up");
        mScreen.awaitPacket("roll=208 pitch=128 throttle=168");
        FlightScreen.advance(1000);
        mScreen.awaitPacket("roll=208 pitch=128 throttle=128");
        mScreen.hearsTakeOffAndLand(talk);

        wifiButtonOpensTheSignalPage();
        leavingScansTheSavedFiles();
    }

    @Test
    public void withoutTheSpeechModelsTheTalkButtonsDoNothing() throws Exception {
        // Deletes a speech model file. The assert fails if the file was already missing, so the
        // case really runs without it.
        assertTrue(new File(App.POCKETSPHINX_DIR, "lm/commands_en.dic").delete());
        open(R.id.btn_fly_gzz, GZZVideoActivity.class);
        mScreen.click(R.id.iv_ctrl);
        mScreen.click(R.id.iv_voice);
        // On the GZZ screen this step only has to complete without an exception; nothing is
        // checked.
        FlightScreen.hear(mScreen.activity.findViewById(R.id.iv_speech_input), "up");
        // Closes the GZZ screen before open() replaces mScreen, so that both screens get shut.
        mScreen.close();

        open(R.id.btn_fly_gz, GZVideoActivity.class);
        mScreen.click(R.id.iv_ctrl);
        mScreen.click(R.id.iv_voice);
        FlightScreen.hear(ShadowDialog.getLatestDialog().findViewById(R.id.iv_speech_input), "up");
        // Gives packets 300 ms to arrive, then checks that none carried the throttle value that
        // 'up' sets.
        mScreen.packetsDuring(300);
        assertEquals(0, mScreen.drone.countLines("throttle=168"));
    }

    @Test
    public void gzzGyroscopeMovesRollAndPitchOnlyWhileAStickIsHeld() throws Exception {
        open(R.id.btn_fly_gzz, GZZVideoActivity.class);
        mScreen.click(R.id.iv_ctrl);
        Sensor sensor = accelerometer();
        mScreen.click(R.id.iv_gyroscope);
        tilt(sensor);
        // 200 ms of packets show that the tilt has no effect while no stick is held.
        mScreen.packetsDuring(200);
        assertEquals(0, mScreen.drone.countLines("roll=178"));

        View left = mScreen.activity.findViewById(R.id.rd_left);
        // Holding the left stick down at (10, 10) lets tilt act, so the second reading gives roll
        // 178 and pitch 103.
        FlightScreen.touch(left, MotionEvent.ACTION_DOWN, 10, 10);
        tilt(sensor);
        mScreen.awaitPacket("roll=178 pitch=103");
    }

    @Test
    public void dwFliesWithPushToTalkGyroscopeAndMediaScan() throws Exception {
        open(R.id.btn_fly_dw, DWVideoActivity.class);
        flies();
        takeOffAndLand();

        View talk = mScreen.activity.findViewById(R.id.iv_speech_input);
        mScreen.click(R.id.iv_voice);
        FlightScreen.hear(talk, "forward");
        // 'forward' sets pitch to 208, and advance(1000) lets every channel return to centre.
        mScreen.awaitPacket("pitch=208");
        FlightScreen.advance(1000);
        mScreen.awaitPacket("roll=128 pitch=128 throttle=128 yaw=128");
        mScreen.hearsTakeOffAndLand(talk);

        // The gyroscope drives roll and pitch here without a stick held.
        Sensor sensor = accelerometer();
        mScreen.click(R.id.iv_gyroscope);
        tilt(sensor);
        mScreen.awaitPacket("roll=178 pitch=103");

        // The Wi-Fi and media-scan checks rely on the files that flies() saved earlier in this
        // test.
        wifiButtonOpensTheSignalPage();
        leavingScansTheSavedFiles();
    }

    @Test
    public void testScreenFliesAndItsPushToTalkOnlyChangesItsPicture() throws Exception {
        open(R.id.btn_fly_test, TestVideoActivity.class);
        flies();
        takeOffAndLand();

        ImageView talk = (ImageView) mScreen.activity.findViewById(R.id.iv_speech_input);
        mScreen.click(R.id.iv_voice);
        // Sets the heard word before the touch. This screen's talk button only swaps its picture,
        // so 'up' never reaches the throttle.
        System.setProperty("pocketsphinx.heard", "up");
        FlightScreen.touch(talk, MotionEvent.ACTION_DOWN, 1, 1);
        // While pressed, the button shows btn_voice_sel; once released, it shows btn_voice again.
        assertEquals(R.drawable.btn_voice_sel, shadowOf(talk.getDrawable()).getCreatedFromResId());
        FlightScreen.touch(talk, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(R.drawable.btn_voice, shadowOf(talk.getDrawable()).getCreatedFromResId());
        // 300 ms of packets with no throttle of 168 confirm that no command was sent.
        mScreen.packetsDuring(300);
        assertEquals(0, mScreen.drone.countLines("throttle=168"));

        wifiButtonOpensTheSignalPage();
        leavingScansTheSavedFiles();
    }
}
