/*
 * A standalone thread that decodes H.264 in hardware through MediaCodec onto the surface of the
 * TextureView passed to the constructor. addToDecode queues every frame and ignores its sequence
 * number. run waits for a frame whose byte 4 is not 65, builds the codec from the parameter sets
 * it carries, then pushes each later frame through onFrame. stopDecodeThread ends the loop, and
 * run releases the codec and its surface; queued frames are left in the queue.
 */
package alranix.ufo.sdk.thread;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import alranix.ufo.sdk.UFOSDK;
import alranix.ufo.sdk.codec.FFDecoder;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

public class VHardDecodeThread extends Thread {

    private static final int TIME_INTERNAL = 5;
    private MediaCodec mCodec;
    private Surface mSurface;
    private MediaCodec.BufferInfo bufferInfo;
    private ByteBuffer[] inputBuffers, outputBuffers;

    /**
     * Set to true at the top of run, so a stop requested before the thread is running gets
     * overwritten.
     */
    private boolean isPlaying;

    private TextureView mTextureView;

    private UFOSDK.UFOSDKCallback mVideoCallback;

    private LinkedBlockingQueue<byte[]> videoData = null;

    private int mCodecId;
    private int mWidth;
    private int mHeight;

    public VHardDecodeThread(TextureView textureView, int codecId, int width, int height) {
        videoData = new LinkedBlockingQueue<>();
        mTextureView = textureView;
        mCodecId = codecId;
        mWidth = width;
        mHeight = height;
    }

    public void setSDKVideoDataCallback(UFOSDK.UFOSDKCallback callback){
        mVideoCallback = callback;
    }

    public void didLostFrame() {
    }

    public void stopDecodeThread(){
        isPlaying = false;
    }

    public void addToDecode(int sequence, byte[] data)
    {
        // The queue is unbounded, so add does not fail and nothing here limits the backlog.
        videoData.add(data);
    }

    @Override
    public void run()
    {
        isPlaying = true;
        Log.e("SDK_LOG_TAG: ", "Hardware decode thread start");
        byte[] data;
        while(isPlaying)
        {
            // poll returns at once, so with an empty queue the loop spins.
            data = videoData.poll();
            if (data == null) {
                continue;
            }

            if (mCodec == null) {
                // the codec is created from the first key frame
                if(data[4] == 65){
                    continue;
                }

                // If codec creation fails, the loop ends. A frame that lacks a third start code
                // returns true with mCodec still null, so a later frame gets another try.
                isPlaying = initCodec(data, data.length);
                if(isPlaying && mCodec != null)
                {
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
     * Submits one frame and renders at most one finished output per call. dequeueInputBuffer waits
     * up to 20 microseconds; if no buffer frees up, the frame is dropped and false is returned.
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
            // Passing true renders the buffer onto the TextureView's surface as it is released.
            mCodec.releaseOutputBuffer(outputBufferIndex, true);
        }
        return true;
    }

    private boolean isH264(){
        return mCodecId == FFDecoder.AV_CODEC_ID_H264;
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

            mSurface = new Surface(mTextureView.getSurfaceTexture());
            mCodec.configure(mediaFormat, mSurface, null, 0);
            mCodec.start();
            inputBuffers = mCodec.getInputBuffers();
            outputBuffers = mCodec.getOutputBuffers();
            bufferInfo = new MediaCodec.BufferInfo();
        }
        return true;
    }

    private void deInitCodec() {
        try {
            // An exception from stop or release is printed and mCodec is cleared either way, so
            // the surface below is still released.
            mCodec.stop();
            mCodec.release();
            mCodec = null;
        } catch (Exception e) {
            e.printStackTrace();
            mCodec = null;
        }
        // The codec's output surface goes with it.
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    // csd-0 spans up to the second start code, csd-1 from the second to the third
    MediaFormat initMediaFormat(byte[] data, int len) {
        // Example: in 00 00 00 01, 8 bytes, 00 00 00 01, 3 bytes, 00 00 00 01 and so on, the start
        // codes are at 0, 12 and 19, so csd-0 gets bytes 0–11 and csd-1 gets bytes 12–18.
        int index = 0;
        int head = 0;
        int count = 0;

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
                    // Caps input at width × height bytes, e.g. 921600 for 1280×720.
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mWidth * mHeight);
                    return format;
                }
                // Together with the increment below, this jumps five bytes: past the start code
                // and the byte right after it.
                head += 4;
            }
            head++;
        }

        return null;
    }
}
