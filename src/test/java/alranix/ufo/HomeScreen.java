/*
 * Builds a fresh home screen, clicks one button and captures the Intent it tried to start,
 * asserting that it targets the expected screen. open then builds that screen, not yet created,
 * with the captured Intent, so tests see the same extras a real tap gives.
 */
package alranix.ufo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: presses a home screen button and starts the screen it asks for, with its Intent.
 */
public final class HomeScreen {
    public static <T extends Activity> ActivityController<T> open(int buttonId, Class<T> screen) {
        return Robolectric.buildActivity(screen, press(buttonId, screen));
    }

    public static Intent press(int buttonId, Class<? extends Activity> screen) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(buttonId).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
