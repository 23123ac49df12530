/*
 * Draws frames through native GL routines, with no adjustment levels. Native state is set up for
 * the surface size in onSurfaceChanged and released in surfaceDestroyed. Each frame is drawn from
 * the byte array if one is set, otherwise from a pointer above zero.
 */
package alranix.ufo.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import javax.microedition.khronos.opengles.GL10;

public class GLRGBView extends GLBaseView {

    protected long mRGBContext;

    public GLRGBView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setViewDual(boolean dual) {
        // An equal value returns early, so no native call or redraw happens.
        if (mViewDual != dual) {
            glDualViewport(dual);
            this.mViewDual = dual;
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
        // Native teardown runs after the base class has handled the destroyed surface.
        this.glDeinit();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.mViewWidth = width;
        this.mViewHeight = height;
        this.glInit(this.mViewWidth, mViewHeight);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (null != mVideoData) {
            this.glDraw(mVideoData, this.mVideoWidth, this.mVideoHeight);
        } else if (mDataPtr > 0) {
            glDraw2(mDataPtr, mVideoWidth, mVideoHeight);
        }
    }
}
