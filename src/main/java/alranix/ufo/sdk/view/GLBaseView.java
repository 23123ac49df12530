/*
 * An abstract GLSurfaceView that serves as its own renderer and draws only on request. Callers
 * hand in a frame as either a byte array or a native pointer, along with its size, and each such
 * call asks for one render. Subclasses supply the drawing callbacks and the dual-view switch, and
 * they read the frame fields set here.
 */
package alranix.ufo.sdk.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLBaseView extends GLSurfaceView implements GLSurfaceView.Renderer {


    protected byte[] mVideoData;
    protected long mDataPtr;
    protected int mVideoWidth;
    protected int mVideoHeight;
    protected int mViewWidth;
    protected int mViewHeight;
    protected boolean mViewDual;

    public GLBaseView(Context context) {
        this(context, null);
    }

    public GLBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void displayVideo(byte[] data, int width, int height) {
        mVideoData = data;
        mVideoWidth = width;
        mVideoHeight = height;
        requestRender();
    }

    /**
     * Setting a pointer leaves mVideoData as it is, and the shown subclasses check the array
     * before the pointer.
     */
    public  void displayVideo(long ptr, int width, int height){
        this.mDataPtr = ptr;
        this.mVideoHeight = height;
        this.mVideoWidth = width;
        requestRender();
    }

    public abstract void setViewDual(boolean dual);

    public boolean isViewDual(){
        return mViewDual;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the pointer on resume means no pointer frame is drawn until displayVideo(long,
        // ...) supplies a new one, because subclasses draw from it only when it is above zero.
        mDataPtr = 0;
    }

    private void init() {
        setEGLContextClientVersion(2); // Select OpenGL ES 2.0
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0); // RGBA8888 with a 16-bit depth buffer
        // GLSurfaceView needs the context version and EGL config set before setRenderer.
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

    }
}
