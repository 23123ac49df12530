/*
 * Base for views that steer an aircraft icon. Subclasses move mPointAircraft from a Timer and
 * report each step's offsets through callback, which forwards them to the registered
 * CFFlyViewCallback. onDraw centers mBmpAircraft on mPointAircraft and draws nothing while that
 * point is null. closeTimer cancels and clears the timer so a later flight can create a new one.
 */
package ufo.module.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;

/**
 * 定点飞行
 */
public abstract class CFFlyView extends View {
	/**
	 * Milliseconds between flight steps.
	 */
	protected static final int TIME_INTERVAL = 50;
	protected Bitmap mBmpAircraft;
	protected Timer mTimer;

	protected Point mPointAircraft;
	protected CFFlyViewCallback mCallback;

	public CFFlyView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

	}

	public CFFlyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 停止定点飞行
	 */
	public abstract void stopFly();

	/**
	 * 接收定点飞行信息
	 */
	public interface CFFlyViewCallback {
		void onFlyViewCallback(CFFlyView flyView, int offsetX, int offsetY);
	}

	protected static class Point {
		int x;
		int y;

		Point(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * 注册CFFlyViewCallback
	 * 
	 * @param callback CFFlyViewCallback
	 */
	public void setFlyViewCallback(CFFlyViewCallback callback) {
		this.mCallback = callback;
	}

	/**
	 * 同步定点飞行数据
	 * 
	 * @param offsetX X轴
	 * @param offsetY Y轴
	 */
	protected void callback(int offsetX, int offsetY) {
		if (mCallback != null) {
			mCallback.onFlyViewCallback(this, offsetX, offsetY);
		}
	}

	protected void closeTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mPointAircraft != null) {
			// Subtracting half the bitmap's width and height centers it on the point, so
			// mBmpAircraft must be set whenever mPointAircraft is non-null.
			canvas.drawBitmap(mBmpAircraft, mPointAircraft.x - mBmpAircraft.getWidth() / 2,
					mPointAircraft.y - mBmpAircraft.getHeight() / 2, null);
		}
	}
}
