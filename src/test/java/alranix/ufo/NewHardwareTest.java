package alranix.ufo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.stream.dv.running2.ui.service.CommunicationService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import alranix.ufo.sdk.DroneSession;
import alranix.ufo.sdk.utils.FileUtil;
import alranix.ufo.sdk.view.GLBaseView;
import drone.Drone;
import ufo.module.setting.SettingConfig;
import ufo.module.thumbnail.AThumbnailActivity;
import ufo.module.thumbnail.ThumbnailActivity;

/**
 * VideoActivity on a camera-module network ("mToY_..."), its DHCP gateway at 127.0.0.1 where the
 * drone stand-in plays the module.
 */
@RunWith(RobolectricTestRunner.class)
public class NewHardwareTest {
    private Drone mDrone;
    private ActivityController<VideoActivity> mController;
    private VideoActivity mActivity;

    /**
     * Deletes this test's UFO folder first, so file counts start from zero.
     */
    private void open(String ssid) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A phone's storage stays put; each test here gets its own, which the SDK's root follows.
        FileUtil.ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
        FileUtil.deleteFile(new File(Environment.getExternalStorageDirectory(), "UFO"));
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(100, 0));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is stored in quotes, the form Utils.getWIFISSID strips.
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1
        shadowOf(wifi).setDhcpInfo(dhcp);

        mDrone = Drone.module(System.out);
        mDrone.start();
        mController = HomeScreen.open(R.id.btn_fly, VideoActivity.class).setup();
        mActivity = mController.get();
        // The Wi-Fi callback, then 100 ms on the connect service starts (the host runs it as asked),
        // and 200 ms after the resume the stream is asked for.
        FlightScreen.idle();
        startAskedService();
        FlightScreen.advance(150);
    }

    /** Plays the system's part: starts the connect service once the screen asks for it. */
    private void startAskedService() {
        // A one-element array lets the lambda hand back the Intent it found, because locals
        // captured by a lambda must be effectively final.
        Intent[] service = new Intent[1];
        DroneSession.waitUntil("the connect service asked for", () -> {
            // Each poll moves the looper clock 100 ms, so the screen's delayed service request can
            // fire.
            FlightScreen.advance(100);
            service[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            return service[0] != null;
        });
        assertEquals(CommunicationService.class.getName(), service[0].getComponent().getClassName());
        assertEquals("127.0.0.1", service[0].getStringExtra("connect_ip"));
        // Robolectric does not run a started service by itself, so the test builds the service
        // from the captured Intent and calls startCommand.
        Robolectric.buildService(CommunicationService.class, service[0]).create().startCommand(0, 1);
    }

    @After
    public void close() throws Exception {
        // mController is null when open failed before the screen was built.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        mDrone.stop();
    }

    private void awaitFrames() throws Exception {
        GLBaseView view = (GLBaseView) mActivity.findViewById(R.id.gl_view);
        Field pointer = GLBaseView.class.getDeclaredField("mDataPtr");
        pointer.setAccessible(true);
        DroneSession.waitUntil("module frames on the GL view", () -> {
            try {
                long p = pointer.getLong(view);
                // Requiring the view's pointer to equal the decoder's current output ties the
                // frames to this screen's decoder, not just to any non-zero pointer.
                return p != 0 && p == mActivity.mDecoder.getDecodedDataPtr();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private void await(String line) {
        // Passes once the drone has printed any line containing the text, including lines printed
        // before the call.
        DroneSession.waitUntil("the module printing " + line, () -> mDrone.countLines(line) > 0);
    }

    private static File folder(String name) {
        return new File(Environment.getExternalStorageDirectory(), "UFO/" + name);
    }

    /** The files that the home screen's Photos or Videos button hands to the gallery. */
    @SuppressWarnings("unchecked")
    private static List<File> listed(int button) {
        // Presses the home button anew, so the list reflects the SDK's files at this moment.
        return (List<File>) HomeScreen.press(button, ThumbnailActivity.class)
                .getSerializableExtra(AThumbnailActivity.KEY_FILES);
    }

    private static File[] files(String folder, String suffix) {
        File[] files = folder(folder).listFiles((dir, name) -> name.endsWith(suffix));
        // listFiles returns null when the folder does not exist; that case becomes an empty array.
        return files == null ? new File[0] : files;
    }

    /** Frames in a closed AVI (its index written), or -1 while it is still open. */
    private static int aviFrames(File avi) throws Exception {
        byte[] data = Files.readAllBytes(avi.toPath());
        // An AVI gains its idx1 index chunk only when it is closed, so its absence means the
        // recording is still open.
        if (!new String(data, "ISO-8859-1").contains("idx1")) {
            return -1;
        }
        // In the standard RIFF layout, offset 48 is the main AVI header's total-frames field, read
        // little-endian.
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(48);
    }

    @Test
    public void connectsToTheModuleAndItsFramesReachTheGlView() throws Exception {
        open("mToY_1234");
        await("module: access, version 101");
        await("module: open stream 640x480");
        awaitFrames();
        // The activity's width matches the 640x480 stream the module printed.
        assertEquals(640, mActivity.mVideoWidth);
    }

    @Test
    public void theHdNetworkWithTheHighPreviewSettingStreams1280x720() throws Exception {
        // The preview setting is stored before open, so the screen reads it when it requests the
        // stream.
        SettingConfig.setPreviewResolution(RuntimeEnvironment.getApplication(), 1);
        open("mToY_HD_77");
        await("module: open stream 1280x720");
        awaitFrames();
        // After access on the HD network the photo quality follows the preview size.
        FlightScreen.advance(100);
        await("module: photo quality 3");
    }

    @Test
    public void recordButtonRecordsTheFramesUntilTheSecondPressOrAPause() throws Exception {
        open("mToY_1234");
        awaitFrames();
        // Idling after each press lets the click's posted work run before isRecordPrepared is
        // checked.
        mActivity.findViewById(R.id.iv_record).performClick();
        FlightScreen.idle();
        assertTrue(mActivity.isRecordPrepared);
        // 0.8 s of real time lets frames arrive, so the closed AVI holds more than three.
        Thread.sleep(800);
        mActivity.findViewById(R.id.iv_record).performClick();
        FlightScreen.idle();
        assertFalse(mActivity.isRecordPrepared);

        File[] videos = files("video", ".avi");
        assertEquals(1, videos.length);
        assertTrue("frames " + aviFrames(videos[0]), aviFrames(videos[0]) > 3);
        // Each recording also leaves a JPEG with the same base name, whose name begins with REC_.
        File picture = new File(videos[0].getPath().replace(".avi", ".jpg"));
        assertTrue(picture.getName().startsWith("REC_") && picture.length() > 100);
        // The home screen's Videos list must already include the new file.
        assertTrue(listed(R.id.btn_videos).contains(videos[0]));

        // A pause also ends a recording.
        Thread.sleep(1000); // a new file name
        mActivity.findViewById(R.id.iv_record).performClick();
        FlightScreen.idle();
        // Lets the second recording run before the pause ends it.
        Thread.sleep(300);
        mController.pause();
        assertFalse(mActivity.isRecordPrepared);
        assertEquals(2, files("video", ".avi").length);
        for (File video : files("video", ".avi")) {
            // Both files must have been closed with an index, including the one that the pause
            // ended.
            assertTrue(aviFrames(video) >= 0);
        }
        // Leaves the screen resumed for the @After close's pause, stop and destroy.
        mController.resume();
    }

    @Test
    public void photoButtonSavesTheNextFrame() throws Exception {
        open("mToY_1234");
        awaitFrames();
        mActivity.findViewById(R.id.iv_snapshot).performClick();
        FlightScreen.idle();
        DroneSession.waitUntil("a photo", () -> files("image", ".jpg").length == 1);
        // With a single photo, the Photos list must equal exactly that file, so stale entries
        // would fail the test.
        assertEquals(Arrays.asList(files("image", ".jpg")), listed(R.id.btn_photos));
    }

    @Test
    public void reconnectsAndStreamsAgainWhenTheModuleComesBack() throws Exception {
        open("mToY_1234");
        awaitFrames();
        // A new Drone replaces the stopped one, and the test again starts the connect service that
        // the screen asks for.
        mDrone.stop();
        mDrone = Drone.module(System.out);
        mDrone.start();
        startAskedService();
        await("module: access, version 101");
        // With no frames for the stream's timeout the screen asks for the stream again.
        DroneSession.waitUntil("the stream asked again", () -> {
            FlightScreen.advance(100);
            return mDrone.countLines("module: open stream") > 0;
        });
        // The photo shows that frames from the new stream reach the screen.
        mActivity.findViewById(R.id.iv_snapshot).performClick();
        DroneSession.waitUntil("a photo from the new stream", () -> files("image", ".jpg").length == 1);
    }

    @Test
    public void theModulesButtonsTakePhotosAndToggleRecordingAndReverseSetsPhotoQuality() throws Exception {
        open("mToY_1234");
        awaitFrames();
        // Buttons pressed on the module side must drive the same photo and recording actions as
        // the screen's own buttons.
        mDrone.press("photo");
        DroneSession.waitUntil("a photo", () -> files("image", ".jpg").length == 1);
        mDrone.press("record");
        DroneSession.waitUntil("recording", () -> mActivity.isRecordPrepared);
        mDrone.press("record");
        DroneSession.waitUntil("stopped", () -> !mActivity.isRecordPrepared);
        assertEquals(1, files("video", ".avi").length);

        mActivity.findViewById(R.id.iv_rev).performClick();
        await("module: photo quality 0");
    }

    /**
     * Reads a private VideoActivity field by reflection; a name that does not match a declared
     * field fails the test with NoSuchFieldException.
     */
    private Object field(String name) throws Exception {
        Field field = VideoActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(mActivity);
    }

    /**
     * Builds a notification from alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static NotifyInfo notify(String topic, String... keyValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return new NotifyInfo(topic, params);
    }

    /**
     * Reads RealtimeStream's private mWidth and mHeight, returned as width then height.
     */
    private int[] streamSize() throws Exception {
        RealtimeStream stream = (RealtimeStream) field("mRealtimeStream");
        Field w = RealtimeStream.class.getDeclaredField("mWidth");
        Field h = RealtimeStream.class.getDeclaredField("mHeight");
        w.setAccessible(true);
        h.setAccessible(true);
        return new int[] {w.getInt(stream), h.getInt(stream)};
    }

    @Test
    public void notifyHandlingRules() throws Exception {
        open("mToY_1234");
        awaitFrames();
        OnNotifyListener listener = (OnNotifyListener) field("onNotifyResponse");

        // Keep-alive, empty and missing notifications change nothing.
        RealtimeStream stream = (RealtimeStream) field("mRealtimeStream");
        // The listener is called directly on the test thread, with no network in between.
        listener.onNotify(null);
        listener.onNotify(notify("CTP_KEEP_ALIVE"));
        listener.onNotify(notify(""));
        // The same instance afterwards shows that none of the three calls replaced the stream.
        assertEquals(stream, field("mRealtimeStream"));

        // Only digits-only w, h and format are taken, and only format 0 sets the size.
        listener.onNotify(notify("OPEN_RT_STREAM", "w", "800", "h", "6OO", "format", "0"));
        assertEquals(800, streamSize()[0]);
        assertEquals(0, streamSize()[1]);
        listener.onNotify(notify("OPEN_RT_STREAM", "w", "320", "h", "240", "format", "1"));
        assertEquals(800, streamSize()[0]);

        // Any stream state but 2 asks the module for the stream again.
        OnRealTimeListener player = (OnRealTimeListener) field("realtimePlayerListener");
        int opens = mDrone.countLines("module: open stream");
        // State 2 must not trigger a request: after 300 ms of looper time and 300 ms of real time,
        // the count is unchanged.
        player.onStateChanged(2);
        FlightScreen.advance(300);
        Thread.sleep(300);
        assertEquals(opens, mDrone.countLines("module: open stream"));
        // State 0 must lead to a new stream request, polled until the count grows.
        player.onStateChanged(0);
        FlightScreen.advance(300);
        DroneSession.waitUntil("the stream asked again", () -> mDrone.countLines("module: open stream") > opens);
    }
}
