/*
 * Animates an aircraft bitmap across the view in response to direction codes, moving it 2 pixels
 * per timer tick until its time runs out or it reaches an edge. move starts a fixed-rate Timer
 * whose task updates the inherited aircraft point and requests redraws from the timer thread
 * through postInvalidate. closeTimer ends any flight and reports callback(0, 0). onSizeChanged
 * must run before move or stopFly, since it creates the point and records the bounds.
 * replaceDuringTime swaps the bitmap for a while, then restores the default one.
 */
package ufo.module.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import java.util.Timer;
import java.util.TimerTask;

import alranix.vtview.R;

/**
 * 语音指令显示飞机在飞行
 *
 */
public class CFVoiceFlyView extends CFFlyView {
	public static final int D_FORWARDS 	= 0;	// 向前
	public static final int D_BACKWARDS = 1;	// 向后
	public static final int D_LEFT 		= 2;	// 向左
	public static final int D_RIGHT 	= 3;	// 向右
	public static final int D_UP 		= 4;	// 向上
	public static final int D_DOWN 		= 5;	// 向下
	public static final int D_TAKEOFF 	= 6;	// 起飞
	public static final int D_LANDING 	= 7;	// 降落
	public static final int D_ROTATE_LEFT 	= 8;	// 左转动
	public static final int D_ROTATE_RIGHT 	= 9;	// 右转动

	/**
	 * Decoded once in init; stopFly and replaceDuringTime both restore the aircraft to this
	 * bitmap.
	 */
	Bitmap mDefaultBitmap;

	int mWidth; // 视图宽度
	int mHeight; // 视图高度
	int mRadius; // 飞机的半径

	public CFVoiceFlyView(Context context) {
		this(context, null);
	}

	public CFVoiceFlyView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		mWidth = w;
		mHeight = h;
		// Each resize recentres the aircraft and discards any position reached by move.
		mPointAircraft = new Point(w/2, h/2);
	}

	@Override
	public void stopFly() {
		closeTimer();
		mPointAircraft.x = mWidth/2;
		mPointAircraft.y = mHeight/2;
		mBmpAircraft = mDefaultBitmap;
	}

	// 停止Timer
	@Override
	protected void closeTimer() {
		super.closeTimer();

		// Every path that ends a flight passes through here, so callback(0, 0) fires on tick
		// exhaustion, edge hits, unsupported directions and stopFly alike.
		callback(0, 0);
	}

	public void move(final int direction, int time) {
		// A running flight is stopped first so only one task moves the point; this also fires the
		// callback for the interrupted flight.
		if (mTimer != null) {
			closeTimer();
		}

		// The time budget becomes a tick count, e.g. time 1000 with TIME_INTERVAL 50 gives 20
		// ticks, 40 pixels in total; a time below TIME_INTERVAL gives 0, so the first tick ends
		// the flight.
		final int exitCount = time/TIME_INTERVAL;
		mTimer = new Timer();
		mTimer.scheduleAtFixedRate(new TimerTask() {
			int count = 0;

			@Override
			public void run() {
				if (count == exitCount) {
					closeTimer();
					return ;
				}

				// Only the four planar directions move the aircraft; up, down, takeoff, landing
				// and both rotations fall to default and end the flight.
				switch (direction) {
					case D_FORWARDS: { // 向前
						mPointAircraft.y -= 2;

						// 判断越界
						if (mPointAircraft.y < mRadius) {
							mPointAircraft.y = mRadius;
							closeTimer();
							return ;
						}
						break;
					}
					case D_BACKWARDS: { // 向后
						mPointAircraft.y += 2;

						// 判断越界
						if (mPointAircraft.y+mRadius > mHeight) {
							mPointAircraft.y = mHeight-mRadius;
							closeTimer();
							return ;
						}
						break;
					}
					case D_LEFT: { // 向左
						mPointAircraft.x -= 2;

						// 判断越界
						if (mPointAircraft.x < mRadius) {
							mPointAircraft.x = mRadius;
							closeTimer();
							return ;
						}
						break;
					}
					case D_RIGHT: { // 向右
						mPointAircraft.x += 2;

						// 判断越界
						if (mPointAircraft.x+mRadius > mWidth) {
							mPointAircraft.x = mWidth-mRadius;
							closeTimer();
							return ;
						}
						break;
					}
					default: {
						closeTimer();
						break;
					}
				}
				count ++;

				postInvalidate();
			}
		}, TIME_INTERVAL, TIME_INTERVAL);
	}

	// 在一定的时间内，改变飞机
	public void replaceDuringTime(Bitmap bmpAircraft, int time) {
		mBmpAircraft = bmpAircraft;
		postInvalidate();
		// postDelayed runs this on the UI thread, so invalidate can be called directly here,
		// unlike the timer task.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				mBmpAircraft = mDefaultBitmap;
				invalidate();
				callback(0, 0);
			}
		}, time);
	}

	private void init() {
		mDefaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.plane_nor);
		mBmpAircraft = mDefaultBitmap;
		// The aircraft is drawn centred on its point, so it stops this far from an edge.
		mRadius = Math.max(mDefaultBitmap.getWidth(), mDefaultBitmap.getHeight()) / 2;
	}
}
