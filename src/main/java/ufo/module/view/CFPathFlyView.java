/*
 * Lets the user draw a path with a finger and then flies the aircraft icon along it. Touch down
 * clears any flight and starts a Path, moves extend it, and lifting the finger starts a Timer.
 * getPoints samples the finished path every 4 pixels. Each tick reports the step between two
 * consecutive samples through callback, moves the icon and advances mFlyCurPos, until stopFly
 * resets everything and reports 0, 0. The timer task runs off the UI thread, so it redraws with
 * postInvalidate.
 */
package ufo.module.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 路径飞行
 */
public class CFPathFlyView extends CFFlyView {

	private Paint mPaint;
	private Path mDrawpath;

	/**
	 * Index of the sample the next tick uses; stopFly resets it to 0.
	 */
	private int mFlyCurPos;
	/**
	 * Raw touch positions collected while drawing; the flight uses the resampled points from
	 * getPoints instead.
	 */
	private List<CFFlyView.Point> mFlyPoints = null;

	public CFPathFlyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CFPathFlyView(Context context) {
		this(context, null);
	}

	public void setPathColor(int color) {
		mPaint.setColor(color);
	}

	@Override
	public void stopFly() {
		closeTimer();
		mFlyCurPos = 0;
		mDrawpath.reset();
		mFlyPoints.clear();
		mPointAircraft = null;
		callback(0, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(mDrawpath, mPaint);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// DOWN, MOVE and UP are handled; any other action only triggers a redraw.
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			onDownEvent(event);
			break;
		case MotionEvent.ACTION_MOVE:
			onMoveEvent(event);
			break;
		case MotionEvent.ACTION_UP:
			onUpEvent();
			break;
		}
		invalidate();
		// Returning true keeps this view receiving the rest of the gesture.
		return true;
	}

	private void onDownEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		// A new stroke first clears the previous path, the points and any flight in progress.
		stopFly();
		mDrawpath.moveTo(x, y);
		mFlyPoints.add(new CFFlyView.Point(x, y));
	}

	private void onUpEvent() {
		startPathFly();
	}

	private void onMoveEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		mDrawpath.lineTo(x, y);
		mFlyPoints.add(new CFFlyView.Point(x, y));
	}

	private void startPathFly() {
		mTimer = new Timer();
		mTimer.scheduleAtFixedRate(new TimerTask() {
			// The samples are taken once, when the task is created, so the flight follows the path
			// as it was at touch up.
			CFFlyView.Point[] points = getPoints();

			@Override
			public void run() {
				// With n samples, positions 0 to n-3 report the step to the next sample and place
				// the icon, the next tick only advances, and the one after that calls stopFly. For
				// example, n = 5 gives three moves, one idle tick, then a stop.
				if (mFlyCurPos < points.length - 2) {
					CFFlyView.Point pointCur = points[mFlyCurPos];
					CFFlyView.Point pointNext = points[mFlyCurPos + 1];
					caculateAndCallback(pointCur.x, pointCur.y, pointNext.x, pointNext.y);
					mPointAircraft = points[mFlyCurPos];
					mFlyCurPos++;
				} else if (mFlyCurPos < points.length - 1) {
					mFlyCurPos++;
				} else {
					stopFly();
				}
				postInvalidate();
			}
		}, TIME_INTERVAL, TIME_INTERVAL);
	}

	private CFFlyView.Point[] getPoints() {
		PathMeasure pathMeasure = new PathMeasure(mDrawpath, false);
		float pathLen = pathMeasure.getLength();
		// One sample per 4 pixels of path length, rounded down. A path 103 px long gives 25 points
		// at distances 0, 4, ..., 96, and a path shorter than 4 px gives an empty array.
		int len = (int) pathLen / 4;
		CFFlyView.Point flyPoints[] = new Point[len];
		float[] coordinates = new float[2];

		float disCur = 0;
		int position = 0;
		while (disCur < pathLen && position < len) {
			pathMeasure.getPosTan(disCur, coordinates, null);
			flyPoints[position++] = new CFFlyView.Point((int) coordinates[0], (int) coordinates[1]);
			disCur += 4;
		}

		return flyPoints;
	}

	private void caculateAndCallback(int xStart, int yStart, int xEnd, int yEnd) {
		int offsetX = xEnd - xStart;
		// Y is flipped so that moving up the screen gives a positive offset; going from (10, 50)
		// to (14, 46) reports 4, 4.
		int offsetY = yStart - yEnd;
		callback(offsetX, offsetY);
	}

	private void init() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(10f);
		mPaint.setColor(Color.GREEN);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mDrawpath = new Path();
		mFlyPoints = new ArrayList<>();
		mBmpAircraft = BitmapFactory.decodeResource(getResources(), alranix.vtview.R.drawable.plane_nor);
	}
}
