/*
 * Decodes H.264 in hardware with MediaCodec and renders straight to the surface of the TextureView
 * given through setOutputView. doDecode queues frames while playing. run skips frames whose byte 4
 * is 65 until it can build the codec from the parameter sets at the front of a frame, then feeds
 * every frame to onFrame. closeDecoder ends the loop; run then stops the codec, releases its
 * surface and clears the queue.
 */
package alranix.ufo.sdk.thread;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import alranix.ufo.sdk.utils.FileUtil;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

public class HWAVCDecoder extends ADecoder {
    private static final int TIME_INTERNAL = 5;
    private MediaCodec mCodec;
    private Surface mSurface;
    private MediaCodec.BufferInfo bufferInfo;
    private ByteBuffer[] inputBuffers, outputBuffers;
    private TextureView mVideoView;

    public HWAVCDecoder(int videoType, int width, int height) {
        super(videoType, width, height);
        mVideoQueue = new LinkedBlockingQueue<>();
        if (isMJPEG) {
            // MJPEG cannot use this codec path, so construction fails with an exception.
            isPlaying = false;
            throw new IllegalArgumentException("AVCDecoder only support H264 or H265");
        }
    }

    @Override
    public void doDecode(byte[] data) {
        if (isPlaying) {
            mVideoQueue.offer(data);
        }
    }

    @Override
    public void snapshot(String path) {
        // Captures the view's current picture rather than a decoded buffer, so setOutputView must
        // have been called first.
        FileUtil.saveBitmapInThread(path, mVideoView.getBitmap(), mWidth, mHeight);
    }

    public void setOutputView(TextureView textureView) {
        mVideoView = textureView;
    }


    @Override
    public void run() {
        Log.e("SDK_LOG_TAG: ", "Hardware decode thread start");
        byte[] data;
        while (isPlaying) {
            data = mVideoQueue.poll();
            if (data == null) {
                continue;
            }

            if (mCodec == null) {
                // the codec is created from the first key frame
                if (data[4] == 65) {
                    continue;
                }
                // A failure to create the codec ends the loop. A frame without three start codes
                // returns true but leaves mCodec null, so the next frame gets another try.
                isPlaying = initCodec(data, data.length);
                if (isPlaying && mCodec != null) {
                    onFrame(data, data.length);
                }
            } else {
                onFrame(data, data.length);
            }
        }
        deInitCodec();
        Log.e("SDK_LOG_TAG: ", "Hardware decode thread end");
    }

    /**
     * Returns false and drops the frame when no input buffer frees up within 20 microseconds. At
     * most one output buffer is taken per call, without waiting, and rendered to the surface;
     * negative status results are ignored. Every frame gets the same presentation time, 5.
     */
    public boolean onFrame(byte[] buf, int length) {
        ByteBuffer[] inputBuffers = mCodec.getInputBuffers();
        int inputBufferIndex = mCodec.dequeueInputBuffer(20);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            ((Buffer) inputBuffer).clear();
            inputBuffer.put(buf, 0, length);
            mCodec.queueInputBuffer(inputBufferIndex, 0, length,
                    TIME_INTERNAL, 0);
        } else {
            return false;
        }
        // Get output buffer index
        int outputBufferIndex = mCodec.dequeueOutputBuffer(
                bufferInfo, 0);
        if (outputBufferIndex >= 0) {
            mCodec.releaseOutputBuffer(outputBufferIndex, true);
        }
        return true;
    }

    private void deInitCodec() {
        try {
            // A failure here is only printed, so the queue and the surface are still cleaned up.
            mCodec.stop();
            mCodec.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mVideoQueue.clear();
        mCodec = null;
        // The codec's output surface goes with it.
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    private boolean initCodec(byte[] data, int len) {
        MediaFormat mediaFormat = initMediaFormat(data, len);
        if(mediaFormat != null) {
            try {
                mCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            } catch (IOException e) {
                e.printStackTrace();
                mCodec = null;
                return false;
            }
            // Wraps the view's SurfaceTexture, so the view must be set and its texture available
            // by the time the first usable frame arrives.
            mSurface = new Surface(mVideoView.getSurfaceTexture());
            mCodec.configure(mediaFormat, mSurface, null, 0);
            mCodec.start();
            inputBuffers = mCodec.getInputBuffers();
            outputBuffers = mCodec.getOutputBuffers();
            bufferInfo = new MediaCodec.BufferInfo();
        }
        return true;
    }

    // csd-0 spans up to the second start code, csd-1 from the second to the third
    private MediaFormat initMediaFormat(byte[] data, int len) {
        // Example: for 00 00 00 01, then 10 bytes, then 00 00 00 01, then 4 bytes, then 00 00 00
        // 01 and so on, the start codes sit at 0, 14 and 22. So csd-0 is bytes 0–13 and csd-1 is
        // bytes 14–21, and each keeps its start code.
        int index = 0;
        int head = 0;
        int count = 0;
        // A start code that begins in the last four bytes is never matched, and null is returned
        // when fewer than three are found.
        while (head < len - 4) {
            if (data[head] == 0x00 && data[head + 1] == 0x00
                    && data[head + 2] == 0x00 && data[head + 3] == 0x01) {
                count++;
                if (count == 2) {
                    index = head;
                } else if (count == 3) {
                    MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(data, 0, index));
                    format.setByteBuffer("csd-1", ByteBuffer.wrap(data, index, head - index));
                    // The input size limit is one byte per pixel, e.g. 307200 for 640×480.
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mWidth * mHeight);
                    return format;
                }
                head += 4;
            }
            head++;
        }
        return null;
    }
}
