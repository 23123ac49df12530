/*
 * Checks, under the landscape qualifier, that every child of the home screen's button container is
 * laid out with a positive height.
 */
package alranix.ufo;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** In landscape on the default small screen every button still gets its height (the list scrolls). */
    @Test
    @Config(qualifiers = "land")
    public void everyButtonHasRoomInLandscape() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The container is found through btn_share's parent, so the loop covers only buttons that
        // share that parent.
        ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.btn_share).getParent();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            // Fails with the resource name of the first button that got no height.
            assertTrue(activity.getResources().getResourceEntryName(button.getId()), button.getHeight() > 0);
        }
    }
}
