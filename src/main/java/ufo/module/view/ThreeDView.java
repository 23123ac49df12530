/*
 * Draws a bitmap either across the whole screen or twice, once in each half of the screen. The
 * rectangles are computed once from the display's pixel size, not from the view's own size.
 * setBitmap and setDual trigger redraws, and onDraw picks the rectangles by the dual flag.
 */
package ufo.module.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

public class ThreeDView extends ImageView {
    boolean dual;
    Rect leftRect, rightRect, fullRect;
    Bitmap bitmap;
    int screenWidth, screenHeight;

    public ThreeDView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRects(context);
    }

    private void initRects(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        fullRect = new Rect(0, 0, screenWidth, screenHeight);
        // Each half is screenWidth/2 wide and 3/8 of screenWidth high, a 4:3 box centred
        // vertically, e.g. 1920x1080 gives h=720, top=180, bottom=900.
        int h = screenWidth * 3 / 8;
        int top = (screenHeight - h) / 2;
        int bottom = top + h;
        leftRect = new Rect(0, top, screenWidth / 2, bottom);
        rightRect = new Rect(screenWidth / 2, top, screenWidth, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            Rect rect;
            // In dual mode the left copy is drawn here and the shared call below draws the right
            // copy.
            if (dual) {
                canvas.drawBitmap(bitmap, null, leftRect, null);
                rect = rightRect;
            } else {
                rect = fullRect;
            }
            canvas.drawBitmap(bitmap, null, rect, null);
        }
    }

    public void setBitmap(Bitmap bmp) {
        // A null bitmap is ignored, so the previous image stays; postInvalidate lets this be
        // called off the UI thread.
        if (bmp != null) {
            bitmap = bmp;
            postInvalidate();
        }
    }

    public void setDual(boolean b) {
        dual = b;
        // Plain invalidate, so this must be called on the UI thread.
        invalidate();
    }
}
