/*
 * Shows a transparent, always-on-top countdown that draws a shrinking red number in the screen
 * centre on a background thread, plays a sound for each number, then hides itself and passes the
 * tag to the delegate. startAnim stores the count and tag and makes the view visible. Surface
 * creation resets the counter and size and starts the drawing thread, and surface destruction
 * stops the loop. The drawing thread and the UI thread share isRunning, start and textSize.
 */
package alranix.ufo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * <p>
 * Description: an animator counting down 3,2,1 with sound.
 */

public class ReadyView extends SurfaceView implements SurfaceHolder.Callback, Runnable, MediaPlayer.OnCompletionListener {

    int TIME = 3;
    int SIZE = 100;

    SurfaceHolder mHolder;
    Context mContext;
    Paint mPaint;
    int screenW, screenH;
    float density;

    MediaPlayer mMediaPlayer;

    int textSize;
    int start;

    public interface AnimEndDelegate {
        void animEnd(int tag);
    }

    boolean isRunning;

    AnimEndDelegate mDelegate;

    int mTag;

    public ReadyView(Context context) {
        this(context, null);
    }

    public ReadyView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mPaint = new Paint();
        mPaint.setColor(Color.RED);
        screenW = getResources().getDisplayMetrics().widthPixels;
        screenH = getResources().getDisplayMetrics().heightPixels;
        density = getResources().getDisplayMetrics().density;

        mHolder = getHolder();
        mHolder.addCallback(this);
        // A transparent format and top z-order let the countdown overlay other views, with cleared
        // pixels showing through.
        mHolder.setFormat(PixelFormat.TRANSPARENT);
        setZOrderOnTop(true);
        // The view stays hidden until startAnim, so no surface exists and no countdown thread runs
        // before then.
        setVisibility(View.GONE);
    }

    public void startAnim(int tag) {
        startAnim(3, tag);
    }

    /**
     * The change is posted, so this can be called from any thread; becoming visible is what leads
     * to surfaceCreated and the drawing thread.
     */
    public void startAnim(int times, int tag) {
        TIME = times;
        mTag = tag;
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.VISIBLE);
            }
        });
    }

    private void playSound() {
        // Each call builds a new player, which onCompletion releases when its sound ends.
        mMediaPlayer = MediaPlayer.create(mContext, R.raw.side);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.start();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The count is reset here, so every new surface uses the TIME last set by startAnim.
        start = TIME;
        textSize = SIZE;
        isRunning = true;
        new Thread(this).start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isRunning = false;
    }

    @Override
    public void run() {
        // This first sound belongs to the starting number; later numbers play theirs when the
        // counter drops.
        playSound();
        while (isRunning) {
            Canvas canvas = null;
            try {
                canvas = mHolder.lockCanvas();
                // CLEAR mode wipes the previous frame to transparent instead of painting over it.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                mPaint.setTextSize(textSize * density);
                mPaint.setTextAlign(Paint.Align.CENTER);
                // Coordinates come from the display size, not the view size, and the text baseline
                // sits at the vertical centre.
                canvas.drawText("" + start, screenW / 2, screenH / 2, mPaint);
            } catch (Exception e) {
                // drawing failures are ignored; the frame is skipped
            } finally {
                if (canvas != null) {
                    mHolder.unlockCanvasAndPost(canvas);
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // With SIZE 100 the size drops by 5 a frame: 100, 95 … 50, so each number lasts 10
            // frames of at least 100 ms.
            textSize -= (SIZE / 20);
            if (textSize <= (SIZE / 2)) {
                start--;
                if (start == 0) {
                    // Hiding and the callback must run on the UI thread; hiding the view also
                    // destroys the surface.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            setVisibility(View.GONE);
                            if (mDelegate != null) {
                                mDelegate.animEnd(mTag);
                            }
                        }
                    });
                    // This ends the loop after the last number without waiting for
                    // surfaceDestroyed.
                    isRunning = false;
                } else {
                    playSound();
                }
                // Each new number starts again at full size.
                textSize = SIZE;
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    public void setDelegate(AnimEndDelegate delegate) {
        mDelegate = delegate;
    }
}
