/*
 * Plays a file natively and draws it onto a GLBaseView. The constructor stores the view first and
 * then calls init; start, play, pause, seekTo and stop drive playback. Each postProgressFromJNI
 * call redraws the frame at mPointer using the stored width and height. If a Handler was set, it
 * then posts the position as a per-mille value.
 */
package alranix.ufo.sdk.codec;

import android.os.Handler;
import android.os.Message;

import alranix.ufo.sdk.view.GLBaseView;

public class FFGLPlayer {
    private long mContext;
    private long mPointer;
    private long mDuration;
    private int mWidth;
    private int mHeight;

    private GLBaseView mGLView;
    private Handler mHandler;

    public native void init();
    public native void destroy();
    public native int  start(String fileName);
    public native void play();
    public native void pause();
    public native void seekTo(long seekValue);
    public native void stop();

    public native boolean isPlaying();
    public native int snapshot(String fileName);

    public FFGLPlayer(GLBaseView view) {
        mGLView = view;
        init();
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public long getDuration() {
        return mDuration;
    }

    public void postProgressFromJNI(long pos, long duration) {
        mGLView.displayVideo(mPointer, mWidth, mHeight);
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = 0;
            // The position is scaled to thousandths of the duration: pos 2500 of duration 10000
            // gives 250. The product is computed as a long before the int cast.
            msg.arg1 = (int) (pos * 1000 / duration);
            mHandler.sendMessage(msg);
        }
    }
}
