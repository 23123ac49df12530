/*
 * TextureView that draws each given bitmap stretched over its whole area. Every constructor clears
 * opacity so that views beneath show through.
 */
package alranix.ufo.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TextureView;

public class VTextureView extends TextureView {

    Rect mDesRect;

    public VTextureView(Context context) {
        super(context);
        setOpaque(false);
    }

    public VTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOpaque(false);
    }

    public VTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOpaque(false);
    }

    /**
     * When lockCanvas returns null the frame is dropped. The destination rectangle is taken from
     * the size at the first successful draw and is not refreshed afterwards.
     */
    public void setImageBitmap(Bitmap bitmap) {
        Canvas canvas = lockCanvas();
        if (canvas != null) {
            if (mDesRect == null) {
                mDesRect = new Rect(0, 0, getWidth(), getHeight());
            }
            // A null source rectangle stretches the entire bitmap into the destination.
            canvas.drawBitmap(bitmap, null, mDesRect, null);
            unlockCanvasAndPost(canvas);
        }
    }
}
