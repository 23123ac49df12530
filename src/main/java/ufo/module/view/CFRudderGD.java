/*
 * Joystick variant that moves the ball by how far the finger has dragged from where it went down,
 * not to the touch point itself. The drag offsets the ball from the center horizontally and, for
 * LEFT_RUDDER, from trackedY vertically. trackedY holds the left rudder's resting height between
 * gestures and is updated on each release and by the lock and unlock methods. centerLocked makes
 * the left rudder return to the center on release.
 */
package ufo.module.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

public class CFRudderGD extends CFRudder {
	int trackedY;

	boolean centerLocked;

	float touchDownX, touchDownY;

	public CFRudderGD(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPressed(float x, float y) {
		touchDownX = (int) x;
		touchDownY = (int) y;
		// A trackedY of 0 means it has not been set yet, so it starts at the center or the bottom
		// depending on centerLocked.
		if (trackedY == 0) {
			trackedY = centerLocked ? centerY : maxY;
		}
	}

	@Override
	protected void onReleased(float x, float y) {
		int destX = centerX;
		int destY = centerY;
		if (rudderType == RudderType.LEFT_RUDDER) {
			if (locked) {
				destY = maxY;
			} else {
				if (centerLocked) {
					destY = centerY;
				} else {
					// With trackedY at 244, a finger that goes down at 200 and up at 150 leaves
					// the ball at 194.
					destY = clampY(trackedY + y - touchDownY);
				}
			}
		}
		setBallPosition(destX, destY);
		trackedY = destY;
	}

	@Override
	protected void onMoved(float x, float y) {
		// With a center x of 200, a touch down at 300 and the finger now at 260, the ball goes to
		// 160 before clamping.
		x = centerX + x - touchDownX;
		y = (rudderType == RudderType.LEFT_RUDDER ? trackedY : centerY) + y - touchDownY;
		setBallPosition(clampX(x), clampY(y));
	}

	@Override
	public void lockToBottom() {
		super.lockToBottom();

		centerLocked = false;
		trackedY = maxY;
	}

	@Override
	public void lockToCenter() {
		locked = false;
		centerLocked = true;
		trackedY = centerY;
		// Only draws the ball and does not report the center position, unlike the base
		// lockToCenter.
		drawBall(centerX, centerY);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		centerX = width / 2;
		centerY = height / 2;
		maxX = width - ballRadius;
		maxY = height - ballRadius;
		range = centerX - ballRadius;

		// The left rudder is only drawn at the center, without notifying the callback
		if (rudderType != RudderType.LEFT_RUDDER) {
			setBallPosition(centerX, centerY);
		} else {
			drawBall(centerX, centerY);
		}
	}

	@Override
	public void unlockToBottom() {
		super.unlockToBottom();
		trackedY = maxY;
	}

	@Override
	public void unlockToCenter() {
		super.unlockToCenter();
		centerLocked = false;
		trackedY = centerY;
	}
}
