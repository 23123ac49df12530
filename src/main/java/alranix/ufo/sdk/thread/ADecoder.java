/*
 * Base class for the video decoder threads. It holds the frame size, the codec type, the callbacks
 * and the isPlaying flag, which subclass loops check until closeDecoder clears it. Its own
 * doDecode hands each frame straight to the SDK callback with a zero pointer, and snapshot does
 * nothing. mVideoQueue stays null until a subclass creates it.
 */
package alranix.ufo.sdk.thread;

import alranix.ufo.sdk.UFOSDK;
import alranix.ufo.sdk.codec.FFDecoder;

import java.util.concurrent.LinkedBlockingQueue;

public class ADecoder extends Thread{
    protected static final int MAX_FRAMES = 20;

    protected UFOSDK.UFOSDKCallback mDataCallback;
    OnCreateBeautyImageCallback mCreateBeautyImageCallback;
    protected OnImageSavedCallback mSavedCallback;
    protected boolean mGotIFrame;
    protected boolean isMJPEG;
    /**
     * Volatile because closeDecoder runs on a different thread from the decode loop that reads
     * this flag.
     */
    protected volatile boolean isPlaying;

    protected int mWidth;
    protected int mHeight;
    protected int mVideoType;

    protected LinkedBlockingQueue<byte[]> mVideoQueue = null;

    public ADecoder(int videoType, int width, int height) {
        mWidth = width;
        mHeight = height;
        mVideoType = videoType;
        // video type 0 is MJPEG, where every frame is a key frame
        isMJPEG = (videoType == FFDecoder.AV_CODEC_ID_MJPEG);
        // Only MJPEG starts ready; other types start false, so FFDecodeThread drops frames until
        // one passes its byte-4 test.
        mGotIFrame = isMJPEG;
        isPlaying = true;
    }

    public void closeDecoder() {
        isPlaying = false;
    }

    public void doDecode(byte[] data) {
        if(mDataCallback != null) {
            mDataCallback.onVideoData(0, data, mWidth, mHeight);
        }
    }

    public void snapshot(String path) {
    }

    public void setVideoDataCallback(UFOSDK.UFOSDKCallback callback) {
        mDataCallback = callback;
    }

    public void setSavedCallback(OnImageSavedCallback savedCallback) {
        mSavedCallback = savedCallback;
    }

    public void setBeautyImageCallback(OnCreateBeautyImageCallback beautyCallback) {
        mCreateBeautyImageCallback = beautyCallback;
    }

    public interface OnImageSavedCallback {
        void onImageSaved(String path);
    }

    public interface OnCreateBeautyImageCallback {
        void onCreateBeautyImage(String path);
    }
}
