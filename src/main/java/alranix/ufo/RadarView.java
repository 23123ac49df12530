/*
 * Draws three concentric rings and one radius line whose angle comes from the time since start().
 * While running, each draw schedules the next frame. After stop() the view draws once more and
 * then stops scheduling.
 */
package alranix.ufo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A radar screen: rings and a sweep line that turns once every two seconds while started.
 */
public class RadarView extends View {
    private static final int TURN_MS = 2000;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long mStartTime;
    private boolean mRunning;

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3);
        mPaint.setColor(Color.rgb(0x4C, 0xAF, 0x50));
    }

    public void start() {
        mStartTime = System.currentTimeMillis();
        mRunning = true;
        invalidate();
    }

    public void stop() {
        mRunning = false;
    }

    /** The sweep's angle in degrees, 0..360. */
    public float getSweepAngle() {
        // Elapsed time modulo TURN_MS, scaled to degrees: 2500 ms after start gives 500 % 2000 =
        // 500, and 500 * 360 / 2000 = 90 degrees. Before any start mStartTime is 0, so the angle
        // follows the wall clock.
        return (System.currentTimeMillis() - mStartTime) % TURN_MS * 360f / TURN_MS;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        for (int ring = 1; ring <= 3; ring++) {
            canvas.drawCircle(cx, cy, radius * ring / 3, mPaint);
        }
        double angle = Math.toRadians(getSweepAngle());
        // Angle 0 points right; because screen y grows downward, increasing angles turn clockwise.
        canvas.drawLine(cx, cy, cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)), mPaint);
        if (mRunning) {
            postInvalidateOnAnimation();
        }
    }
}
