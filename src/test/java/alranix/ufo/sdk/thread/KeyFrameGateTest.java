/*
 * Feeds frames straight into FFDecodeThread.doDecode and checks its queue. The decoder built with
 * 1 keeps nothing until a key frame, while the one built with 0 queues everything. A long backlog
 * collapses to its latest key frame.
 */
package alranix.ufo.sdk.thread;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** H.264 decoding and recording start at a key frame: frames whose NAL byte 4 is 65 wait for one. */
@RunWith(RobolectricTestRunner.class)
public class KeyFrameGateTest {
    private static final byte[] P_FRAME = {0, 0, 0, 1, 65, 1};
    private static final byte[] KEY_FRAME = {0, 0, 0, 1, 0x67, 1};

    @Test
    public void decoderDropsPFramesUntilAKeyFrameButMjpegNeedsNone() {
        FFDecodeThread h264 = new FFDecodeThread(1, 0, 320, 240);
        h264.doDecode(P_FRAME);
        // A P-frame before any key frame is dropped.
        assertEquals(0, h264.mVideoQueue.size());
        h264.doDecode(KEY_FRAME);
        h264.doDecode(P_FRAME);
        // Once a key frame opens the gate, the P-frames after it queue too.
        assertEquals(2, h264.mVideoQueue.size());
        h264.closeDecoder();

        FFDecodeThread mjpeg = new FFDecodeThread(0, 0, 320, 240);
        mjpeg.doDecode(P_FRAME);
        assertEquals(1, mjpeg.mVideoQueue.size());
        mjpeg.closeDecoder();
    }

    @Test
    public void aBacklogIsDrainedToTheLatestKeyFrame() {
        FFDecodeThread h264 = new FFDecodeThread(1, 0, 320, 240);
        h264.doDecode(KEY_FRAME);
        byte[] latestKey = {0, 0, 0, 1, 0x65, 2};
        // One key frame plus 22 more makes 23 queued, with the newest key at loop position 15.
        for (int i = 0; i < 22; i++) {
            h264.doDecode(i == 15 ? latestKey : P_FRAME);
        }
        // assertEquals on arrays compares identity, so the exact latestKey array must come back.
        assertEquals(latestKey, h264.getDataFromQueue());
        assertEquals(0, h264.mVideoQueue.size());
        // After the drain, P-frames wait for the next key frame again.
        h264.doDecode(P_FRAME);
        assertEquals(0, h264.mVideoQueue.size());
        h264.closeDecoder();
    }
}
