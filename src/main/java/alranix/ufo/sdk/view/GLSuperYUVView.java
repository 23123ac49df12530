/*
 * Draws frames through native GL routines, building native state for the surface size in
 * onSurfaceChanged and releasing it in surfaceDestroyed. Hue, saturation, value and contrast are
 * kept as floats. Their setters and setViewDual store a new value and request one render only when
 * it differs from the stored one. Each frame comes from the byte array if set, else from a pointer
 * above zero.
 */
package alranix.ufo.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import javax.microedition.khronos.opengles.GL10;

public class GLSuperYUVView extends GLBaseView {
    protected long mSuperYUVContext;
    protected float mHue = 0.0f;
    /**
     * Saturation and value default to 1.0, while hue and contrast default to 0.0.
     */
    protected float mSaturation = 1.0f;
    protected float mValue = 1.0f;
    protected float mContrast = 0.0f;

    public GLSuperYUVView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setViewDual(boolean dual) {
        if (mViewDual != dual) {
            glDualViewport(dual);
            this.mViewDual = dual;
            requestRender();
        }
    }

    public void setSaturation(float saturation) {
        // Exact float inequality means any difference, however small, requests a render. NaN
        // compares unequal to itself, so passing it requests a render every time.
        if (this.mSaturation != saturation) {
            this.mSaturation = saturation;
            requestRender();
        }
    }

    public void setHue(float hue) {
        if (this.mHue != hue) {
            this.mHue = hue;
            requestRender();
        }
    }

    public void setValue(float value) {
        if (this.mValue != value) {
            this.mValue = value;
            requestRender();
        }
    }

    public void setContrast(float contrast) {
        if (mContrast != contrast) {
            mContrast = contrast;
            requestRender();
        }
    }

    private native void glInit(int w, int h);

    private native void glDeinit();

    private native void glDraw(byte[] bytes, int width, int height);

    private native void glDraw2(long ptr, int width, int height);


    private native void glDualViewport(boolean dual);

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        this.glDeinit();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.mViewWidth = width;
        this.mViewHeight = height;
        // glInit receives the new size on every surface change, not only the first.
        this.glInit(this.mViewWidth, this.mViewHeight);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // A non-null array always wins. The pointer is used only when the array is null and the
        // pointer is above zero.
        if (null != mVideoData) {
            this.glDraw(mVideoData, this.mVideoWidth, this.mVideoHeight);
        } else if (mDataPtr > 0) {
            glDraw2(mDataPtr, mVideoWidth, mVideoHeight);
        }
    }
}
