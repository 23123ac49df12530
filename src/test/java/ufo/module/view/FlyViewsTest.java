/*
 * Tests CFRudder and CFVoiceFlyView directly, without an activity. The stick is given a ball
 * drawable and a 320x320 surface, locked to the bottom, unlocked to the centre and touched, and
 * its callback's vertical value is recorded. The voice view is sized by calling onSizeChanged and
 * sent left long enough to reach the edge, and the test waits in real time until its timer clears.
 */
package ufo.module.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stick and the voice-flight view on their own. */
@RunWith(RobolectricTestRunner.class)
public class FlyViewsTest {
    private static void touch(CFRudder rudder, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, with no meta state; the event is recycled
        // once the view has handled it.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        rudder.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aStickUnlockedToTheCentreStaysWhereItIsReleased() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ball_image, "@drawable/rocker_ball").build();
        // Built from an attribute set carrying the ball drawable, as a layout would supply it.
        CFRudder rudder = new CFRudder(RuntimeEnvironment.getApplication(), attrs);
        final int[] vertical = {0};
        // Keeps only the last vertical value reported.
        rudder.setRudderCallback((r, horizontal, v, range) -> vertical[0] = v);
        // Called directly, so the stick knows its 320x320 size without a real surface.
        rudder.surfaceChanged(rudder.getHolder(), PixelFormat.RGBA_8888, 320, 320);

        // Locked to the bottom first, so the unlock has a position to move from.
        rudder.lockToBottom();
        rudder.unlockToCenter();
        touch(rudder, MotionEvent.ACTION_DOWN, 160, 100);
        touch(rudder, MotionEvent.ACTION_UP, 160, 100);
        // A touch at y 100 is 60 px above the centre at 160, and after release the value stays -60
        // instead of returning to 0.
        assertEquals(-60, vertical[0]);
    }

    @Test
    public void theVoiceAircraftStopsWhollyInsideTheView() throws InterruptedException {
        CFVoiceFlyView view = new CFVoiceFlyView(RuntimeEnvironment.getApplication());
        view.onSizeChanged(120, 120, 0, 0);
        // The move is long enough that the aircraft must hit the left edge before it ends.
        view.move(CFVoiceFlyView.D_LEFT, 5000);
        long end = System.currentTimeMillis() + 5000;
        // mTimer going null marks the end of the move; waits at most 5 s of real time.
        while (view.mTimer != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        int halfPlane = view.mDefaultBitmap.getWidth() / 2;
        assertTrue(halfPlane > 0);
        // At the left edge the aircraft's x is half its bitmap width, so the whole plane stays
        // inside the view.
        assertEquals(halfPlane, view.mPointAircraft.x);
    }
}
