/*
 * Overlays hand-tracking results on a view. A native library loaded with the class does the
 * detection work, and updateHandFrame runs its signal and track stages for a frame when each is
 * enabled. Three callback methods take boxes in 640x360 tracking-frame coordinates; track boxes
 * are scaled to view pixels for drawing and are forwarded, along with signal boxes, to the
 * listener interfaces. onDraw outlines a fixed guide rectangle and the latest tracked box. Track
 * updates redraw through postInvalidate, which may be called from any thread.
 */
package alranix.ufo.sdk.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class UPHandView extends View {
    static {
        // The library must be loaded before the constructor's init calls nativeHandInit, and the
        // static block ensures this.
        System.loadLibrary("up_handSDK");
    }
    private static String TAG = "UPHandView\uff1a";

    /**
     * Size of the frame that tracking coordinates refer to. Boxes are divided by it and multiplied
     * by the view size, for example x=320 in a 1080-wide view maps to 320/640*1080=540.
     */
    public static final int TRACK_FRAME_WIDTH = 640;
    public static final int TRACK_FRAME_HEIGHT = 360;
    private static final int STROKE_COLOR = 0xFF00FF00;
    private static final int STROKE_WIDTH = 5;
    private Paint mPaint;
    private Paint mTipPaint;
    private RectF mRectF;
    private RectF mRectHand;

    UPHandTrackCallback mTrackCallback;
    UPHandSinalCallback mSignalCallback;

    private RectF mRectThumb;
    private RectF mRectTrack;
    private int mWidth;
    private int mHeight;
    /**
     * Passed with every signal-stage call in updateHandFrame, 0.1 until setThreshold changes it.
     */
    private float mThreshold = 0.1f;

    protected long mContext;

    public UPHandView(Context context) {
        this(context, null);
    }

    public UPHandView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Becoming visible replaces the box with an empty rect, so a box from before the view was
        // hidden is not drawn again.
        if (visibility == View.VISIBLE) {
            mRectF = new RectF(0, 0, 0, 0);
            invalidate();
        }
    }

    public void setTrackCallback(UPHandTrackCallback trackCallback){
        this.mTrackCallback = trackCallback;
    }

    public void setSignalCallback(UPHandSinalCallback signalCallback){
        this.mSignalCallback = signalCallback;
    }

    public void setColor(int color){
        this.mPaint.setColor(color);
    }

    public void setTipColor(int color){
        this.mTipPaint.setColor(color);
    }

    public void setSize(int size){
        this.mPaint.setStrokeWidth(size);
    }

    public void setTipSize(int size){
        this.mTipPaint.setStrokeWidth(size);
    }

    public void setThreshold(float threshold){
        this.mThreshold = threshold;
    }

    public native void nativeHandCreate(AssetManager assets, String[] models,  long ptr, int track_w, int track_h);

    public native void nativeHandDestroy();

    public native void nativeHandTrackEnable(boolean enable);

    public native void nativeHandSignalEnable(boolean enable);

    public native void nativeHandSignalInterval(int frames);

    public native void nativeHandSignalFrame(int skip);

    public native boolean nativeIsHandEnable();

    public native boolean nativeIsHandTrackEnable();

    public native boolean nativeIsHandSignalEnable();

    public native void nativeHandTrackFrame(int skip);

    public native void nativeHandInit();

    public native void nativeHandSignalFrame2(int skip, float threshold);

    /**
     * For the same frame the signal stage runs before tracking, and each stage is skipped when
     * native reports it disabled. skip and mThreshold are passed through unchanged.
     */
    public void updateHandFrame(int skip) {
        if (nativeIsHandSignalEnable()) {
            nativeHandSignalFrame2(skip, mThreshold);
        }

        if (nativeIsHandTrackEnable()) {
            nativeHandTrackFrame(skip);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        // Uses integer arithmetic and takes right and bottom from h alone. For w=1080, h=720 it
        // gives left 540-120=420, top 120, right 600, bottom 600.
        mRectHand = new RectF(w / 2 - h / 6, h / 6, h * 5 / 6, h * 5 / 6);
        // A guide box inset by one sixth on each side, for example 180,120 to 900,600 in a
        // 1080x720 view. mRectTrack refers to this same object.
        mRectThumb = new RectF(w / 6, h / 6, w * 5 / 6, h * 5 / 6);
        mRectTrack = mRectThumb;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // mRectTrack is assigned in onSizeChanged, which the framework calls during layout before
        // the first draw.
        canvas.drawRect(mRectTrack, mTipPaint);
        canvas.drawRect(mRectF, mPaint);
    }

    private void invalidateRect(float x, float y, float width, float height) {
        // Scales from the tracking frame to view pixels. With x=160, y=90, width=320, height=180
        // in a 1280x720 view, the rect becomes 320,180 to 960,540.
        mRectF.set(x / TRACK_FRAME_WIDTH * mWidth,
                y / TRACK_FRAME_HEIGHT * mHeight,
                (x + width) / TRACK_FRAME_WIDTH * mWidth,
                (y + height) / TRACK_FRAME_HEIGHT * mHeight);
        invalidate();
    }

    /**
     * Same mapping as invalidateRect, but the redraw is queued with postInvalidate so it can be
     * requested off the UI thread. Both track callbacks use this path.
     */
    private void postInvalidateRect(float x, float y, float width, float height) {
        mRectF.set(x / TRACK_FRAME_WIDTH * mWidth,
                y / TRACK_FRAME_HEIGHT * mHeight,
                (x + width) / TRACK_FRAME_WIDTH * mWidth,
                (y + height) / TRACK_FRAME_HEIGHT * mHeight);
        postInvalidate();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(STROKE_WIDTH);
        mPaint.setColor(STROKE_COLOR);
        mRectF = new RectF(0, 0, 0, 0);


        mTipPaint = new Paint();
        mTipPaint.setAntiAlias(true);
        mTipPaint.setStyle(Paint.Style.STROKE);
        mTipPaint.setColor(0xFFFFFFFF);
        mTipPaint.setStrokeWidth(1.5f);

        // Native setup runs from the constructor, once per instance, after both paints and mRectF
        // exist.
        nativeHandInit();
    }

    /**
     * Signal results only reach the listener. Nothing is drawn, and the result is dropped when no
     * listener is set.
     */
    public void handSignalJNICb(float x, float y, float w, float h, float score) {
        if (mSignalCallback != null){
            mSignalCallback.onHandSignal(x, y, w, h, score);
        }
    }

    /**
     * The box is scaled and queued for drawing before the listener gets it. The listener receives
     * the unscaled tracking-frame coordinates without the score.
     */
    public void handTrackUpdateJNICb(float x, float y, float w, float h, float score) {
        postInvalidateRect(x, y, w, h);
        if (mTrackCallback != null){
            mTrackCallback.onHandTrack(x, y, w, h);
        }
    }

    public void handTrackLostJNICb() {
        Log.d(TAG, "handTrack_lost_callback");
        // Collapses the drawn box to an empty rect at the origin, so onDraw outlines nothing for
        // the lost track.
        postInvalidateRect(0, 0, 0, 0);
        if (mTrackCallback != null){
            mTrackCallback.onHandState(false);
        }
    }

    /**
     * Listener for signal results, receiving the box in tracking-frame coordinates along with its
     * score.
     */
    public interface UPHandSinalCallback {
        void onHandSignal(float x, float y, float w, float h, float score);
    }

    /**
     * Listener for track updates and track loss. onHandState receives false when the track is
     * lost.
     */
    public interface UPHandTrackCallback {
        void onHandTrack(float x, float y, float w, float h);
        void onHandState(boolean inTrack);
    }
}
