/*
 * Connects a native video source to Java. The constructor runs nativeInit before it stores the
 * callback. videoInfoCb and videoDataCb then pass frame width and height, and frame bytes with
 * their length, to that callback unchanged.
 */
package alranix.ufo.sdk.bk;

public class BKSDK {
    private BKSDKCallback mCallback;
    protected long mContext;

    public BKSDK(BKSDKCallback callback) {
        nativeInit();
        mCallback = callback;
    }

    public void videoInfoCb(int width, int height)
    {
        mCallback.bkVideoInfo(width, height);
    }

    public void videoDataCb(byte[] data, int length)
    {
       mCallback.bkVideoData(data, length);
    }

    public native void nativeVideoOpen();

    public native void nativeVideoClose();

    protected native void nativeInit();

    public interface BKSDKCallback {
        void bkVideoInfo(int width, int height);
        void bkVideoData(byte[] data, int length);
    }
}
