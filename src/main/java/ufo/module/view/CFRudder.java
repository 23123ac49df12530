/*
 * On-screen joystick drawn on a transparent SurfaceView. Touch events are routed by rudderType and
 * clamped so the ball stays fully inside the surface. The ball is drawn straight onto the surface
 * canvas, and its position is reported to CFRudderCallback as offsets from the center, together
 * with range, the horizontal travel in pixels. surfaceChanged sets the geometry and recenters the
 * ball, so positions only make sense once the surface exists. Subclasses override onPressed,
 * onMoved and onReleased to change how a touch maps to a ball position.
 */
package ufo.module.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CFRudder extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Half the side of the ball bitmap in pixels; the ball's center never comes closer than this
	 * to an edge.
	 */
	int ballRadius;
	int centerX;
	int centerY;
	/**
	 * Pixels from the center to the furthest horizontal ball position; it stays 0 until
	 * surfaceChanged runs.
	 */
	int range;
	int maxX;
	int maxY;
	Bitmap ballBitmap;
	/**
	 * While true, releasing a LEFT_RUDDER sends the ball to maxY instead of the release height.
	 */
	boolean locked;

	CFRudderCallback rudderCallback;
	RudderType rudderType = RudderType.LEFT_RUDDER;

	public enum RudderType {
		LEFT_RUDDER, RIGHT_RUDDER, RIGHT_RUDDER_GRAVITY,
		// 模式2
		LEFT_RUDDER_MODE2, LEFT_RUDDER_MODE2_GRAVITY, RIGHT_RUDDER_MODE2, RIGHT_RUDDER_MODE2_GRAVITY
	}

	public interface CFRudderCallback {
		void onRudderCallback(CFRudder rudder, int horizontal, int vertical, int range);
	}

	public CFRudder(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.style_rudder);
		loadAttributes(styledAttributes);
		styledAttributes.recycle();
	}

	protected int clampX(float x) {
		// Keeps the ball center within [ballRadius, maxX]. With radius 56 and width 400, x = 10
		// gives 56 and x = 390 gives 344.
		return (x < ballRadius) ? ballRadius : (x > maxX ? maxX : (int) x);
	}

	/**
	 * Does nothing here, so a press alone does not move the ball.
	 */
	protected void onPressed(float x, float y) {
	}

	protected void drawBall(int x, int y) {
		if (ballBitmap != null) {
			// lockCanvas returns null while the surface is not ready, and then nothing is drawn.
			Canvas canvas = getHolder().lockCanvas();
			if (canvas != null) {
				// Clearing to transparent erases the previous ball before the new one is drawn.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				canvas.drawBitmap(ballBitmap, x - ballRadius, y - ballRadius, null);
				getHolder().unlockCanvasAndPost(canvas);
			}
		}
	}

	protected void loadAttributes(TypedArray styledAttributes) {
		setFocusable(true);
		setFocusableInTouchMode(true);
		getHolder().addCallback(this);
		getHolder().setFormat(PixelFormat.TRANSPARENT);
		int ballResourceId = styledAttributes.getResourceId(R.styleable.style_rudder_ball_image, 0);
		// Defaults to 56 pixels when the attribute is absent, and the bitmap is scaled to a square
		// twice that size.
		ballRadius = (int) styledAttributes.getDimension(R.styleable.style_rudder_ball_radius, 56.0f);
		ballBitmap = BitmapFactory.decodeResource(getResources(), ballResourceId);
		ballBitmap = Bitmap.createScaledBitmap(ballBitmap, ballRadius * 2, ballRadius * 2, false);
	}

	protected void handleTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onPressed(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			onMoved(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			onReleased(event.getX(), event.getY());
			break;
		default:
			break;
		}
	}

	protected int clampY(float y) {
		return (y < ballRadius) ? ballRadius : (y > maxY ? maxY : (int) y);
	}

	protected void onReleased(float x, float y) {
		// x always returns to the center. Every type except LEFT_RUDDER also snaps back to the
		// center vertically, while LEFT_RUDDER stays at the release height, or at the bottom while
		// locked.
		int destY = centerY;
		if (rudderType == RudderType.LEFT_RUDDER) {
			destY = locked ? maxY : clampY(y);
		}
		setBallPosition(centerX, destY);
	}

	protected void setBallPosition(int x, int y) {
		drawBall(x, y);
		notifyCallback(x, y);
	}

	protected void onMoved(float x, float y) {
		setBallPosition(clampX(x), clampY(y));
	}

	protected void notifyCallback(final int x, final int y) {
		if (rudderCallback != null) {
			// Before surfaceChanged sets range, the report is posted to the UI queue. It is sent
			// only if range has become positive by the time it runs; otherwise it is dropped.
			if (range == 0) {
				post(new Runnable() {
					@Override
					public void run() {
						if ((CFRudder.this.range > 0)) {
							// Offsets use screen axes, so down is positive; a center of (200, 150)
							// with the ball at (250, 94) reports 50, -56.
							rudderCallback.onRudderCallback(CFRudder.this, x - centerX, y - centerY, range);
						}
					}
				});
			} else {
				rudderCallback.onRudderCallback(CFRudder.this, x - centerX, y - centerY, range);
			}
		}
	}

	protected void handleRightRudderTouch(MotionEvent event) {
		handleTouch(event);
	}

	protected void handleLeftMode2Touch(MotionEvent event) {
		handleTouch(event);
	}

	protected void handleRightMode2Touch(MotionEvent event) {
		handleTouch(event);
	}

	public void drawToPosition(int horizontal, int vertical, int range) {
		// Maps a position given on the caller's scale to pixels. Horizontal 32 on a scale of 64,
		// with this.range at 144, puts x 72 px right of the center. Multiplying before dividing
		// keeps integer precision. This only draws the ball and does not notify the callback.
		final int x = centerX + horizontal * this.range / range;
		final int y = centerY + vertical * this.range / range;
		// Posting makes the drawing run on the UI thread.
		post(new Runnable() {
			@Override
			public void run() {
				drawBall(x, y);
			}
		});
	}

	protected void handleHorizontalTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only the touch's x is used; y is pinned to the center.
			onPressed(event.getX(), centerY);
			break;
		case MotionEvent.ACTION_MOVE:
			onMoved(event.getX(), centerY);
			break;
		case MotionEvent.ACTION_UP:
			onReleased(event.getX(), centerY);
			break;
		default:
			break;
		}
	}

	protected void handleVerticalTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only the touch's y is used; x is pinned to the center.
			onPressed(centerX, event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			onMoved(centerX, event.getY());
			break;
		case MotionEvent.ACTION_UP:
			onReleased(centerX, event.getY());
			break;
		default:
			break;
		}
	}

	public RudderType getRudderType() {
		return rudderType;
	}

	public void lockToBottom() {
		// Reports the bottom position at once, and later LEFT_RUDDER releases return there until
		// the lock is cleared.
		setBallPosition(centerX, maxY);
		locked = true;
	}

	public void lockToCenter() {
		locked = false;
		setBallPosition(centerX, centerY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// RIGHT_RUDDER_GRAVITY ignores touch but still consumes it by returning true.
		switch (rudderType) {
		case RIGHT_RUDDER:
			handleRightRudderTouch(event);
			break;
		case RIGHT_RUDDER_GRAVITY:
			break;
		case LEFT_RUDDER_MODE2:
			handleLeftMode2Touch(event);
			break;
		case RIGHT_RUDDER_MODE2:
			handleRightMode2Touch(event);
			break;
		case LEFT_RUDDER_MODE2_GRAVITY:
			handleHorizontalTouch(event);
			break;
		case RIGHT_RUDDER_MODE2_GRAVITY:
			handleVerticalTouch(event);
			break;
		case LEFT_RUDDER:
		default:
			handleTouch(event);
		}
		return true;
	}

	public void setRudderCallback(CFRudderCallback rudderCallback) {
		this.rudderCallback = rudderCallback;
	}

	public void setRudderType(RudderType rudderType) {
		this.rudderType = rudderType;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// A 400 by 300 surface with radius 56 gives a center of (200, 150), maxima of (344, 244)
		// and a range of 144.
		centerX = width / 2;
		centerY = height / 2;
		maxX = width - ballRadius;
		maxY = height - ballRadius;
		range = centerX - ballRadius;
		setBallPosition(centerX, centerY);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Clears the lock but leaves the ball at the bottom, so the next release uses the release
	 * height again.
	 */
	public void unlockToBottom() {
		locked = false;
		setBallPosition(centerX, maxY);
	}

	public void unlockToCenter() {
		locked = false;
		setBallPosition(centerX, centerY);
	}
}
