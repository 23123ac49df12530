/*
 * Overlay view where the user selects a target by dragging a box or tapping. The selection is then
 * handed to native methods along with the frame buffer given to updateTrackFrame. Touch handlers
 * store the selection and set a one-shot request flag, and updateTrackFrame consumes that flag on
 * the next frame; after that, frames go to nativeUpdateFrame while _isTracking holds. Native code
 * reports back through postEventFromJNI, which updates the status flags, notifies the callback
 * when a flag changes, and redraws the local (green) and remote (red) boxes. Coordinates exchanged
 * with native code are fractions of the view width and height.
 */
package alranix.ufo.sdk.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class UPTrackView extends View implements View.OnTouchListener {

    /**
     * Receives all three status flags together after postEventFromJNI changes any of them.
     */
    public interface UPTrackCallback {
        void onStateChanged(boolean sdkConnected, boolean trackStarted, boolean followStarted);
    }

    /**
     * Cleared on touch-down and set on touch-up; also follows _trackStarted when native state 2
     * changes it. Gates nativeUpdateFrame.
     */
    boolean _isTracking;
    boolean _sdkConnected;
    boolean _trackStarted;
    boolean _followStarted;
    /**
     * One-shot requests set by onUpEvent and cleared by the next updateTrackFrame.
     */
    boolean _shouldRectTrack;
    boolean _shouldClickTrack;

    boolean _isClickToSelect;

    /**
     * Touch-down point in pixels, but in click mode onUpEvent overwrites these with the release
     * point as fractions, which is what nativeStartDetect receives.
     */
    float mStartX, mStartY;
    private int mWidth, mHeight;

    /**
     * mRectF is the local selection in view pixels, mRemoteRectF the box reported by native code,
     * and mTipRectF a fixed guide over the middle half of the view.
     */
    private RectF mRectF;
    private RectF mRemoteRectF;
    private RectF mTipRectF;
    private Paint mPaint;
    private Paint mRemotPaint;
    private Paint mTipPaint;

    private static final int STROKE_WIDTH = 5;
    private static final int STROKE_COLOR = 0xFF00FF00;

    UPTrackCallback mCallback;
    protected long mContext;

    public UPTrackView(Context context) {
        this(context, null);
    }

    public UPTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setStateCallback(UPTrackCallback callback) {
        mCallback = callback;
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    public void setSize(int size) {
        mPaint.setStrokeWidth(size);
    }

    /**
     * A click request falls through, so the same buffer also reaches nativeUpdateFrame once
     * onUpEvent has set _isTracking. A box request returns at once. Box edges are divided by the
     * view size: on a 1000x500 view, a box from (100,50) to (400,250) is sent as 0.1, 0.1, 0.4,
     * 0.5.
     */
    public void updateTrackFrame(int buffer) {
        if (_shouldClickTrack) {
            _shouldClickTrack = false;
            nativeStartDetect(buffer, mStartX, mStartY);
        }
        else if (_shouldRectTrack) {
            _shouldRectTrack = false;
            nativeStartTrack(buffer, mRectF.left / mWidth, mRectF.top/ mHeight, mRectF.right/ mWidth, mRectF.bottom/mHeight);
            return;
        }

        if (_isTracking) {
            nativeUpdateFrame(buffer);
        }
    }

    public boolean sdkConnected() {
        return _sdkConnected;
    }

    public boolean trackStarted() {
        return _trackStarted;
    }

    public boolean followStarted() {
        return _followStarted;
    }

    public boolean isClickTrack() {
        return _isClickToSelect;
    }

    public void setClickTrack(boolean clickTrack) {
        _isClickToSelect = clickTrack;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;

        // Integer division; an 800x600 view gives a guide from (200,150) to (600,450).
        mTipRectF = new RectF(w / 4, h / 4, w * 3 / 4, h * 3 / 4);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            onDownEvent(event.getX(), event.getY());
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            onMoveEvent(event.getX(), event.getY());
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {
            onUpEvent(event.getX(), event.getY());
        }

        // Consuming every event keeps MOVE and UP arriving after DOWN.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(mTipRectF, mTipPaint);
        canvas.drawRect(mRectF, mPaint);
        canvas.drawRect(mRemoteRectF, mRemotPaint);
    }

    /**
     * A new touch stops any native track and clears the local box before recording the start
     * point.
     */
    private void onDownEvent(float x, float y) {
        _isTracking = false;
        if (_trackStarted) {
            nativeStopTrack();
        }
        invalidateRect(0, 0, 0, 0);

        mStartX = x;
        mStartY = y;
    }

    private void onMoveEvent(float x, float y) {
        if (_isClickToSelect) {
            return;
        }

        // Orders the edges so left <= right and top <= bottom whatever the drag direction.
        if (x > mStartX) {
            mRectF.left  = mStartX;
            mRectF.right = x;
        }
        else {
            mRectF.left  = x;
            mRectF.right = mStartX;
        }

        if (y > mStartY) {
            mRectF.top   = mStartY;
            mRectF.bottom = y;
        }
        else {
            mRectF.top   = y;
            mRectF.bottom = mStartY;
        }

        invalidate();
    }

    private void onUpEvent(float x, float y) {
        if (_isClickToSelect) {
            // Release at x=540 on a 1080-wide view gives 0.5.
            mStartX = x / mWidth;
            mStartY = y / mHeight;
            _shouldClickTrack = true;
        }
        else if (mRectF.right - mRectF.left > 50 && mRectF.bottom - mRectF.top > 50) {
            _shouldRectTrack = true;
        }
        else {
            invalidateRect(0, 0, 0, 0);
        }
        _isTracking = true;
    }

    /**
     * Arguments are fractions scaled to pixels; invalidate must run on the UI thread.
     */
    private void invalidateRect(float left, float top, float right, float bottom) {
        mRectF.set(left * mWidth, top * mHeight, right * mWidth, bottom * mHeight);
        invalidate();
    }

    /**
     * The phone flag picks the local box over the remote one; postInvalidate lets this run off the
     * UI thread.
     */
    private void postInvalidateRect(boolean phone, float left, float top, float right, float bottom) {
        if (phone) {
            mRectF.set(left * mWidth, top * mHeight, right * mWidth, bottom * mHeight);
        } else {
            mRemoteRectF.set(left * mWidth, top * mHeight, right * mWidth, bottom * mHeight);
        }
        postInvalidate();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(STROKE_WIDTH);
        mPaint.setColor(STROKE_COLOR);

        mRectF = new RectF(0, 0, 0, 0);
        // Remote box starts empty, and its paint copies the local stroke settings with only the
        // colour changed.
        mRemoteRectF = new RectF(mRectF);

        mRemotPaint = new Paint(mPaint);
        mRemotPaint.setColor(0xFFFF0000);

        mTipPaint = new Paint();
        mTipPaint.setAntiAlias(true);
        mTipPaint.setStyle(Paint.Style.STROKE);
        mTipPaint.setColor(0xFF888888);
        mTipPaint.setStrokeWidth(1);

        // The view handles its own touches through onTouch.
        setOnTouchListener(this);
    }

    private void didStatusChanged() {
        if (mCallback != null) {
            mCallback.onStateChanged(_sdkConnected, _trackStarted, _followStarted);
        }
    }

    /**
     * State 0 marks connected, 1 disconnected, 2 reports the track and follow flags plus the
     * remote box, 4 moves the local box, and 3 and others are ignored. x, y, w, h are fractions
     * used as left, top, right and bottom.
     */
    public void postEventFromJNI(int state, boolean start, boolean follow, float x, float y, float w, float h) {
        switch (state) {
            case 0:
                Log.e("MSG : ", " track start ");
                if (_sdkConnected != true) {
                    _sdkConnected = true;
                    didStatusChanged();
                }
                break;

            case 1:
                if (_sdkConnected != false) {
                    _sdkConnected = false;
                    didStatusChanged();
                }
                Log.e("MSG : ", " track end ");
                break;

            case 2:
                // The callback fires only on an actual change, so repeated state 2 reports stay
                // silent.
                if (_trackStarted != start) {
                    _trackStarted = start;
                    _isTracking = _trackStarted;
                    didStatusChanged();
                }

                if (_trackStarted) {
                    postInvalidateRect(false, x, y, w, h);
                    if (_followStarted != follow) {
                        _followStarted = follow;
                        didStatusChanged();
                    }
                } else {
                    // When tracking ends during a follow, the native follow is stopped before both
                    // boxes are cleared.
                    if (_followStarted) {
                        _followStarted = false;
                        nativeStopFollow();
                        didStatusChanged();
                    }
                    postInvalidateRect(false, 0, 0, 0, 0);
                    postInvalidateRect(true, 0, 0, 0, 0);
                }
                break;

            case 3:
                break;

            case 4:
                // Local box updates are dropped unless a track is running.
                if (_trackStarted) {
                    postInvalidateRect(true, x, y, w, h);
                }
                break;

            default:
                break;
        }
    }

    public native void nativeTrackCreate(AssetManager assets, String szProtoPath, String szModelPath,
                                         long nContext, int nWidth, int nHeight);
    public native void nativeTrackDestroy();

    public native int nativeTrackConnect(String ip);
    public native void nativeTrackDisconnect();

    public native void nativeStartTrack(int nBuffer, float x, float y, float w, float h);
    public native void nativeStopTrack();
    public native void nativeUpdateFrame(int nBuffer);
    public native void nativeStartFollow();
    public native void nativeStopFollow();
    public native void nativeStartDetect(int nBuffer, float x, float y);
}
