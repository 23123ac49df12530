/*
 * Draws frames through native GL routines. Native state is built in onSurfaceChanged for the
 * surface size and released in surfaceDestroyed. The setters for the three adjustment levels and
 * the dual-view flag store a value and request a render only when it differs, so repeating a value
 * costs no frame.
 */
package alranix.ufo.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import javax.microedition.khronos.opengles.GL10;

public class GLBeautyRGBView extends GLBaseView {


    protected long mBeautyRGBContext;
    protected float mBright = 0.0f;
    protected float mBeauty = 0.0f;
    protected float mTone = 0.0f;

    public GLBeautyRGBView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setViewDual(boolean dual) {
        if (mViewDual != dual) {
            // The native viewport changes before the flag is stored and a frame is requested.
            glDualViewport(dual);
            this.mViewDual = dual;
            requestRender();
        }
    }

    public void setBright(float brightLevel) {
        if (this.mBright != brightLevel) {
            this.mBright = brightLevel;
            requestRender();
        }
    }

    public void setBeauty(float beautyLevel) {
        if (this.mBeauty != beautyLevel) {
            this.mBeauty = beautyLevel;
            requestRender();
        }
    }

    public void setTone(float toneLevel) {
        if (this.mTone != toneLevel) {
            this.mTone = toneLevel;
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
        // Runs on every size change, including the first one after the surface is created, so
        // native state is rebuilt for the new size.
        this.glInit(this.mViewWidth, this.mViewHeight);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // A non-null array takes precedence over the pointer. With neither, no native draw is
        // made.
        if (null != mVideoData) {
            this.glDraw(mVideoData, this.mVideoWidth, this.mVideoHeight);
        } else if (mDataPtr > 0) {
            glDraw2(mDataPtr, mVideoWidth, mVideoHeight);
        }
    }
}
