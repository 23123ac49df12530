/*
 * Animates rings by keeping a list of each ring's start time. Every onDraw may first add a ring,
 * then draws each ring or drops it by age. It schedules another frame while running or while any
 * ring remains. start() and stop() only toggle whether new rings are added, so after stop the
 * existing rings finish and the animation ends by itself.
 */
package alranix.ufo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Rings that spread from the centre: a new one every speed ms, each growing from the initial to
 * the maximum radius over duration ms and fading as it goes.
 */
public class WaveView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Start times in milliseconds, oldest first; an entry is removed once its age reaches
     * mDuration.
     */
    private final List<Long> mWaveStarts = new ArrayList<>();
    private Interpolator mInterpolator = new LinearInterpolator();
    private long mDuration = 2000;
    /**
     * Minimum gap in ms between new rings; with the defaults, 2000 / 500 gives at most four rings
     * on screen at once.
     */
    private int mSpeed = 500;
    private float mInitialRadius;
    private float mMaxRadius;
    /** Without a set maximum, waves spread to the edge of the view. */
    private boolean mMaxRadiusSet;
    private long mLastWave;
    private boolean mRunning;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void setSpeed(int speed) {
        mSpeed = speed;
    }

    public void setStyle(Paint.Style style) {
        mPaint.setStyle(style);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public int getColor() {
        return mPaint.getColor();
    }

    public void setInitialRadius(float radius) {
        mInitialRadius = radius;
    }

    public float getInitialRadius() {
        return mInitialRadius;
    }

    public void setMaxRadius(float maxRadius) {
        mMaxRadius = maxRadius;
        mMaxRadiusSet = true;
    }

    /** Waves spread to the edge of the view again. */
    public void setMaxRadius() {
        mMaxRadiusSet = false;
    }

    public float getMaxRadius() {
        return mMaxRadiusSet ? mMaxRadius : Math.min(getWidth(), getHeight()) / 2f;
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    public void start() {
        mRunning = true;
        invalidate();
    }

    public void stop() {
        mRunning = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = System.currentTimeMillis();
        // A ring is added only on a frame at least mSpeed ms after the last one, so the real gap
        // rounds up to the frame rate. On the first draw mLastWave is 0, so a ring starts at once.
        if (mRunning && now - mLastWave >= mSpeed) {
            mWaveStarts.add(now);
            mLastWave = now;
        }
        // The base alpha is saved and restored after the loop, so each ring fades from it rather
        // than from the previous ring's faded value.
        int alpha = mPaint.getAlpha();
        float maxRadius = getMaxRadius();
        Iterator<Long> waves = mWaveStarts.iterator();
        while (waves.hasNext()) {
            // A ring 500 ms old with mDuration 2000 is at 0.25; under the linear interpolator it
            // is drawn a quarter of the way from the initial to the maximum radius, with 75% of
            // the alpha.
            float progress = (now - waves.next()) / (float) mDuration;
            if (progress >= 1) {
                waves.remove();
                continue;
            }
            float spread = mInterpolator.getInterpolation(progress);
            mPaint.setAlpha((int) (alpha * (1 - spread)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f,
                    mInitialRadius + (maxRadius - mInitialRadius) * spread, mPaint);
        }
        mPaint.setAlpha(alpha);
        if (mRunning || !mWaveStarts.isEmpty()) {
            postInvalidateOnAnimation();
        }
    }
}
