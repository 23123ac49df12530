/*
 * Runs UFOSDK against an in-process Drone. Each test starts a fresh DroneSession and stops it
 * afterwards, leaving the singleton closed and disconnected. Tests wait on callbacks, on the
 * drone's printed lines and on files the SDK writes. Pictures and recordings are checked by
 * reading their JPEG, AVI and MP4 headers.
 */
package alranix.ufo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import alranix.ufo.sdk.utils.FileUtil;
import alranix.ufo.sdk.view.GLRGBView;

/** UFOSDK's public calls against the drone stand-in, each job as the flight screens use it. */
@RunWith(RobolectricTestRunner.class)
public class UFOSDKTest {
    /**
     * A test that needs another clip replaces this field, so stopDrone always stops the current
     * session.
     */
    private DroneSession session;

    @Before
    public void startDrone() throws IOException {
        // Files of earlier tests stay in the SDK's directory; each test starts with none.
        FileUtil.deleteFile(new File(FileUtil.getCamUidPath(UFOSDK.shareInstance().getFileDirectory())));
        // No clip and resolution 2 give the 640x480 video the tests expect.
        session = new DroneSession().start(null, 2);
    }

    @After
    public void stopDrone() throws InterruptedException {
        session.stop();
    }

    private UFOSDK sdk() {
        return session.sdk;
    }

    /**
     * Connects, opens video into a fresh GLRGBView and waits for three decoded frames, so later
     * steps find frames already flowing.
     */
    private void openDecodedVideo() {
        session.connect();
        assertTrue(sdk().openVideo(0, new GLRGBView(RuntimeEnvironment.getApplication(), null)));
        session.waitForFrames(3);
    }

    private static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * A plain byte search that returns the first offset where the tag's bytes start, or -1. The
     * tags are ASCII chunk and box names.
     */
    private static int indexOf(byte[] data, String tag) {
        byte[] t = tag.getBytes();
        outer:
        for (int i = 0; i + t.length <= data.length; i++) {
            for (int j = 0; j < t.length; j++) {
                if (data[i + j] != t[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Reads four bytes at the offset as a little-endian int, the byte order of AVI headers.
     */
    private static int le32(byte[] data, int offset) {
        return ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** Waits for a closed AVI (its index written) and returns {frames, width, height, streams}. */
    private static int[] aviInfo(File file) throws IOException {
        // The idx1 index marks a finished file. A read that fails while the file is being written
        // counts as not yet.
        DroneSession.waitUntil("index of " + file, () -> {
            try {
                return file.exists() && indexOf(read(file), "idx1") > 0;
            } catch (IOException e) {
                return false;
            }
        });
        byte[] avi = read(file);
        assertEquals("RIFF", new String(avi, 0, 4));
        assertEquals("AVI ", new String(avi, 8, 4));
        // The avih payload begins 8 bytes after its tag. In the AVI main header, total frames sit
        // at 16, streams at 24, width at 32 and height at 36.
        int avih = indexOf(avi, "avih") + 8;
        return new int[] {le32(avi, avih + 16), le32(avi, avih + 32), le32(avi, avih + 36), le32(avi, avih + 24)};
    }

    private static boolean isJpeg(File file) throws IOException {
        byte[] data = read(file);
        // A JPEG starts with FF D8; the 100-byte minimum rejects files that are still near-empty.
        return data.length > 100 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xD8;
    }

    private void assertSnapshotIsAJpeg() throws IOException {
        assertTrue(sdk().snapshot());
        // getPictureFiles is null until a picture exists, and the listed file may still be empty,
        // hence the second wait on its length.
        DroneSession.waitUntil("a picture", () -> sdk().getPictureFiles() != null);
        File picture = sdk().getPictureFiles().get(0);
        DroneSession.waitUntil("picture written", () -> picture.length() > 100);
        assertTrue(isJpeg(picture));
    }

    /** Records ten frames with audio playing, so the recording gets an audio track too. */
    private File recordWithAudio() {
        // Audio is confirmed playing before recording opens, so the recording gets an audio track.
        assertTrue(sdk().openAudio());
        DroneSession.waitUntil("audio playing", () -> sdk().isAudioOpened());
        assertTrue(sdk().openRecord());
        assertTrue(sdk().isRecordOpened());
        session.waitForFrames(10);
        sdk().closeRecord();
        DroneSession.waitUntil("a recording", () -> sdk().getRecordFiles() != null);
        // The lists are newest first, so index 0 is the recording just closed.
        return sdk().getRecordFiles().get(0);
    }

    @Test
    public void connectKeepAliveAndDisconnect() throws Exception {
        session.connect();
        assertTrue(sdk().isConnected());
        // Connecting logs the drone in and starts the keep-alive; both show as drone output lines.
        session.awaitDrone("login: user");
        session.awaitDrone("keep-alive: time");

        assertTrue(sdk().setWIFISSID("MyDrone_1"));
        session.awaitDrone("ssid: MyDrone_1");
        assertTrue(sdk().otherCmdSend(0x0F40, 3, null));
        // The argument 3 reaches the drone as four bytes, low byte first.
        session.awaitDrone("command 0x0F40: 03 00 00 00");

        assertTrue(sdk().disconnect());
        DroneSession.waitUntil("disconnected", () -> session.connectStates.contains(false));
        assertFalse(sdk().isConnected());
        session.awaitDrone("logout");
    }

    @Test
    public void videoIsDecodedAndFlipAndMirrorReachTheDrone() throws Exception {
        openDecodedVideo();
        assertTrue(sdk().isVideoOpened());
        // The frame pointer is the decoder's frame address, so a nonzero value shows decoded
        // frames arrived.
        assertNotEquals(0, session.framePointer);
        assertEquals(640, session.frameWidth);
        assertEquals(480, session.frameHeight);

        assertTrue(sdk().videoFlip());
        session.awaitDrone("flip");
        assertTrue(sdk().videoMirror());
        session.awaitDrone("mirror");

        sdk().closeVideo();
        session.awaitDrone("video: close");
        assertFalse(sdk().isVideoOpened());
    }

    @Test
    public void snapshotAndMjpegRecording() throws Exception {
        openDecodedVideo();
        assertSnapshotIsAJpeg();

        File video = recordWithAudio();
        assertTrue(video.getName().endsWith(".avi"));
        int[] info = aviInfo(video);
        // The bound is loose: only 5 of the ten frames waited for must be in the file.
        assertTrue("frames recorded: " + info[0], info[0] >= 5);
        assertEquals(640, info[1]);
        assertEquals(480, info[2]);
        // Two streams: the video, and the audio that recordWithAudio turned on.
        assertEquals(2, info[3]);
        // The thumbnail shares the recording's path, with .jpg in place of .avi.
        File thumbnail = new File(video.getPath().replace(".avi", ".jpg"));
        DroneSession.waitUntil("thumbnail", () -> thumbnail.length() > 100);
        assertTrue(isJpeg(thumbnail));
    }

    @Test
    public void scaledRecordingIsSavedAtTheScaledSize() throws Exception {
        sdk().setScale(true, false);
        openDecodedVideo();
        assertTrue(sdk().openRecord());
        session.waitForFrames(6);
        sdk().closeRecord();

        DroneSession.waitUntil("a recording", () -> sdk().getRecordFiles() != null);
        File video = sdk().getRecordFiles().get(0);
        File temp = new File(video.getParent(), "temp" + video.getName());
        // The finished recording stands under its name for a moment before it is moved aside and
        // scaled, so the wait is for the scaled width.
        DroneSession.waitUntil("the scaled file", () -> {
            try {
                // While the file is moved or rewritten, aviInfo's header asserts or its inner wait
                // throw AssertionError. That error is caught and counts as not yet.
                return !temp.exists() && aviInfo(video)[1] == 1280;
            } catch (IOException | AssertionError e) {
                return false;
            }
        });
        int[] info = aviInfo(video);
        assertEquals(1280, info[1]);
        assertEquals(720, info[2]);
    }

    @Test
    public void h264RecordingIsAnMp4AndItsSnapshotAJpeg() throws Exception {
        // The default session is replaced by one that streams the H.264 clip at resolution 1,
        // which decodes 320 wide. stopDrone then stops the replacement.
        session.stop();
        session = new DroneSession().start(DroneSession.CLIP, 1);
        openDecodedVideo();
        assertEquals(320, session.frameWidth);

        assertSnapshotIsAJpeg();

        File video = recordWithAudio();
        assertTrue(video.getName().endsWith(".mp4"));
        // The wait is for the moov box, the MP4 index, before the file is parsed.
        DroneSession.waitUntil("the mp4 index", () -> {
            try {
                return indexOf(read(video), "moov") > 0;
            } catch (IOException e) {
                return false;
            }
        });
        byte[] mp4 = read(video);
        // An MP4 starts with a box size followed by the ftyp type, so the type sits at offset 4.
        assertEquals("ftyp", new String(mp4, 4, 4));
        int avc1 = indexOf(mp4, "stsd") + 16; // the avc1 sample entry
        assertEquals("avc1", new String(mp4, avc1, 4));
        // After the avc1 type come 8 bytes of reserved and data-reference fields and 16 predefined
        // and reserved bytes, which put the big-endian 16-bit width at offset 28.
        assertEquals(320, ((mp4[avc1 + 28] & 0xff) << 8) | (mp4[avc1 + 29] & 0xff));
        assertTrue(indexOf(mp4, "mdat") > 0);
        // mp4a shows the audio track was written.
        assertTrue(indexOf(mp4, "mp4a") > 0);
    }

    @Test
    public void audioEndsWithTheLinkAndOpensAgainAfterAReconnect() throws Exception {
        session.connect();
        assertTrue(sdk().openAudio());
        DroneSession.waitUntil("audio playing", () -> sdk().isAudioOpened());
        assertTrue(sdk().disconnect());
        DroneSession.waitUntil("disconnected", () -> !sdk().isConnected());
        // Audio closes with the link, without any closeAudio call.
        assertFalse(sdk().isAudioOpened());

        // Cleared so that connect waits for the new connection's true, not the earlier one.
        session.connectStates.clear();
        session.connect();
        assertTrue(sdk().openAudio());
        DroneSession.waitUntil("audio playing again", () -> sdk().isAudioOpened());
    }

    @Test
    public void audioIsDecodedIntoTheAudioTrack() throws Exception {
        final int[] range = {0, 0};
        final int[] bytes = {0};
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            for (int i = 0; i + 1 < data.length; i += 2) {
                // Little-endian signed 16-bit PCM: the low byte is masked, and the high byte is
                // sign-extended by the shift.
                short sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
                range[0] = Math.min(range[0], sample);
                range[1] = Math.max(range[1], sample);
            }
            bytes[0] += data.length;
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            session.connect();
            assertTrue(sdk().openAudio());
            DroneSession.waitUntil("audio playing", () -> sdk().isAudioOpened());
            // 4096 bytes give 2048 samples to find the range in.
            DroneSession.waitUntil("PCM written", () -> bytes[0] >= 4 * 1024);
            // The tone's amplitude is 8000: decoded, it swings well past half of that each way.
            assertTrue("PCM range " + range[0] + ".." + range[1], range[1] - range[0] > 8000);

            sdk().closeAudio();
            assertFalse(sdk().isAudioOpened());
            session.awaitDrone("audio: close");
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void tfCommandsAndTheDroneButtonsArriveAsStateEvents() throws Exception {
        openDecodedVideo();
        assertTrue(sdk().tfSnapshot());
        assertTrue(sdk().tfOpenRecord());
        // The casts make each code a negative signed 16-bit value, such as -28907 for 0x8F15, the
        // form the events' what is expected to hold.
        DroneSession.waitUntil("TF events", () -> session.hasEvent((short) 0x8F15, 1)
                && session.hasEvent((short) 0x8F14, 1));
        assertTrue(sdk().tfCloseRecord());
        DroneSession.waitUntil("TF record stopped", () -> session.hasEvent((short) 0x8F14, 0));

        // The drone's record button starts and stops a recording on the phone.
        session.drone.press("record");
        DroneSession.waitUntil("record event", () -> session.hasEvent((short) 0x8F52, 1));
        assertTrue(sdk().isRecordOpened());
        session.drone.press("record");
        DroneSession.waitUntil("record stop event", () -> session.hasEvent((short) 0x8F52, 0));
        assertFalse(sdk().isRecordOpened());

        // Its photo button takes a picture on the phone.
        session.drone.press("photo");
        DroneSession.waitUntil("photo event", () -> session.hasEvent((short) 0x8F51, 1));
        DroneSession.waitUntil("a picture", () -> sdk().getPictureFiles() != null);

        // Playing a TF file takes the place of the live video until it is closed.
        assertTrue(sdk().tfFileOpen("REC0001.avi"));
        session.awaitDrone("tf file: open REC0001.avi");
        // TF playback shows up as audio opening. Closing it ends audio and leaves live video
        // closed as well.
        DroneSession.waitUntil("TF playback", () -> sdk().isAudioOpened());
        sdk().tfFileClose();
        DroneSession.waitUntil("TF playback closed", () -> !sdk().isAudioOpened());
        assertFalse(sdk().isVideoOpened());
    }

    @Test
    public void flyControlPacketsReachTheDrone() throws Exception {
        assertTrue(sdk().openFlyCtrl());
        assertTrue(sdk().isFlyCtrlOpened());
        assertTrue(sdk().sendFlyCtrlData(new byte[] {0x66, (byte) 0x80, (byte) 0x80, 0x10, (byte) 0x99}));
        // The drone prints the five bytes in hex.
        session.awaitDrone("fly-control: 66 80 80 10 99");
        assertTrue(sdk().closeFlyCtrl());
        assertFalse(sdk().isFlyCtrlOpened());
        // Once fly control is closed, sending fails.
        assertFalse(sdk().sendFlyCtrlData(new byte[] {1}));
    }

    @Test
    public void bkSdkFramesReachTheDecoder() throws Exception {
        sdk().bkSDKStart(new GLRGBView(RuntimeEnvironment.getApplication(), null), null);
        session.waitForFrames(3);
        assertNotEquals(0, session.framePointer);
        assertEquals(640, session.frameWidth);
        sdk().bkSDKStop();
        assertFalse(sdk().isVideoOpened());
    }

    @Test
    public void filesAreListedNewestFirstAndDeleted() throws Exception {
        File pictures = new File(FileUtil.getCamUidPath(sdk().getFileDirectory()), "image");
        File videos = new File(FileUtil.getCamUidPath(sdk().getFileDirectory()), "video");
        assertTrue(pictures.mkdirs() && videos.mkdirs());
        File old = new File(pictures, "1.jpg");
        File newer = new File(pictures, "2.jpg");
        File newest = new File(pictures, "3.jpg");
        // The files are created out of date order, so the listing order can only come from the
        // modification times set below.
        for (File f : new File[] {newer, old, newest}) {
            assertTrue(f.createNewFile());
        }
        old.setLastModified(1000000L);
        newer.setLastModified(2000000L);
        newest.setLastModified(3000000L);
        assertEquals(Arrays.asList(newest, newer, old), sdk().getPictureFiles());

        File avi = new File(videos, "a.avi");
        File mp4 = new File(videos, "b.mp4");
        File thumbnail = new File(videos, "a.jpg");
        for (File f : new File[] {avi, mp4, thumbnail}) {
            assertTrue(f.createNewFile());
        }
        List<File> records = sdk().getRecordFiles();
        assertEquals(2, records.size());
        // Only the .avi and .mp4 count as recordings; the .jpg thumbnail beside them is left out.
        assertFalse(records.contains(thumbnail));

        assertTrue(sdk().deleteFile(avi));
        // deleteFilesArray deletes each listed file, and it returns false for null.
        assertTrue(sdk().deleteFilesArray(Arrays.asList(newer, old)));
        assertEquals(Arrays.asList(newest), sdk().getPictureFiles());
        assertFalse(sdk().deleteFilesArray(null));

        // The name is placed under download in the SDK's directory, and that folder exists after
        // the call.
        String name = sdk().createMediaFileName("clip.mp4");
        assertEquals(new File(FileUtil.getCamUidPath(sdk().getFileDirectory()),
                "download/clip.mp4").getPath(), new File(name).getPath());
        assertTrue(new File(name).getParentFile().isDirectory());
    }
}
