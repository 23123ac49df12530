/*
 * Decodes video in software through a native FFDecoder. doDecode starts queuing frames once the
 * first frame whose byte 4 is not 65 arrives. run pulls frames from the queue, decodes them and
 * tells the SDK callback that a frame is ready at the decoder's output pointer. A path set by
 * snapshot is served after the next successful decode and then cleared, so each request saves one
 * image. closeDecoder ends the loop, after which run frees the native decoder and empties the
 * queue.
 */
package alranix.ufo.sdk.thread;

import alranix.ufo.sdk.codec.FFDecoder;
import alranix.ufo.sdk.utils.FileUtil;

import java.util.concurrent.LinkedBlockingQueue;

public class FFDecodeThread extends ADecoder {
    private static final String TAG = "FFDecodeThread";
    FFDecoder mDecoder;
    protected String mPath;
    public FFDecodeThread(int videoType, int outType, int width, int height) {
        super(videoType, width, height);
        mVideoQueue = new LinkedBlockingQueue<>();
        mDecoder = FFDecoder.getDecoder(videoType, outType, width, height);
        // Without a decoder the thread never plays, and doDecode ignores every frame.
        isPlaying = (mDecoder != null);
    }

    @Override
    public void doDecode(byte[] data) {
        if(isPlaying) {
            if(mGotIFrame) {
                mVideoQueue.offer(data);
            } else {
                // NAL header 65 marks a P-frame; wait for a key frame
                if(data[4] != 65) {
                    mGotIFrame = true;
                    mVideoQueue.offer(data);
                }
            }
        }
    }

    @Override
    public void snapshot(String path) {
        mPath = path;
    }

    @Override
    public void run() {
        int decodedSize;
        // The pointer is read once and passed to the callback with null data for every decoded
        // frame, so the callback reads the frame through it.
        // Without a native decoder isPlaying is false and the loop below never runs.
        long out = mDecoder == null ? 0 : mDecoder.getDecodedDataPtr();
        byte[] data;
        while(isPlaying) {
            data = getDataFromQueue();
            if(data == null) {
                continue;
            }
            decodedSize = mDecoder.decode(data, data.length);
            if(decodedSize > 0) {
                if(mDataCallback != null) {
                    mDataCallback.onVideoData(out, null, mWidth, mHeight);
                }
                if(mPath != null) {
                    if(isMJPEG) {
                        // An MJPEG frame is already a JPEG image, so the compressed bytes are
                        // written as they are.
                        FileUtil.saveData(mPath, data);
                    }else {
                        mDecoder.snapshot(mPath);
                    }
                    if (mSavedCallback != null) {
                        mSavedCallback.onImageSaved(mPath);
                    }
                    if(mCreateBeautyImageCallback != null) {
                        mCreateBeautyImageCallback.onCreateBeautyImage(mPath);
                    }

                    mPath = null;
                }
            }
        }

        if(mDecoder != null){
            mDecoder.deinitDecoder();
            mDecoder = null;
        }
        mVideoQueue.clear();
    }

    protected byte[] getDataFromQueue() {
        // The poll does not block, so while the queue is empty run keeps spinning and gets null.
        byte[] data = mVideoQueue.poll();
        // If more than 20 frames are still queued after this poll (say 22 were queued before it),
        // the backlog is dropped. MJPEG discards the rest. Other streams return the last drained
        // frame whose byte 4 is not 65, or the polled frame if there is none, and reset mGotIFrame
        // so that doDecode waits again.
        if(mVideoQueue.size() > MAX_FRAMES) {
            if(isMJPEG) {
                mVideoQueue.clear();
            }else {
                // drain the backlog, keeping the latest key frame
                byte[] d;
                while (mVideoQueue.size() > 0) {
                    d = mVideoQueue.poll();
                    if(d == null)
                        continue;
                    if(d[4] != 65) {
                        data = d;
                    }
                }
                mGotIFrame = false;
            }
        }
        return data;
    }
}
