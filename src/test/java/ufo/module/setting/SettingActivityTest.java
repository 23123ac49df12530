/*
 * Tests SettingActivity as the home screen's settings button opens it. Four toggle images show
 * btn_on or btn_off, and each click flips them, but SettingConfig only returns the new values
 * after the activity is paused and stopped. Reset clears trim offsets 1 to 3 at once and leaves
 * channel 4. With a bare intent the toggles show no drawable and back does nothing, yet the values
 * still save. Reset also has to work when the default locale writes Arabic-Indic digits.
 */
package ufo.module.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import alranix.ufo.HomeScreen;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Returns the resource id the view's current drawable was created from, read through
     * Robolectric's drawable shadow.
     */
    private static int imageOf(SettingActivity activity, int id) {
        ImageView view = (ImageView) activity.findViewById(id);
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void togglesShowTheirStateAndAreSavedWhenTheScreenStops() {
        ActivityController<SettingActivity> controller =
                HomeScreen.open(alranix.ufo.R.id.btn_setting, SettingActivity.class).setup();
        SettingActivity activity = controller.get();
        // Never saved: auto-save and thumbnail snapshot read as on, the other two as off.
        assertEquals(R.drawable.btn_on, imageOf(activity, R.id.iv_save));
        // The mode toggle starts off and right-hand reads false, so the screen and the stored
        // value agree.
        assertEquals(R.drawable.btn_off, imageOf(activity, R.id.iv_mode));

        // Each toggle is clicked exactly once, so save and thumbnail go on to off and mode and
        // resolution go off to on.
        int[] toggles = {R.id.iv_save, R.id.iv_mode, R.id.iv_resolution, R.id.iv_setting_thumb};
        for (int id : toggles) {
            activity.findViewById(id).performClick();
        }
        assertEquals(R.drawable.btn_off, imageOf(activity, R.id.iv_save));
        assertEquals(R.drawable.btn_on, imageOf(activity, R.id.iv_mode));
        assertEquals(R.drawable.btn_on, imageOf(activity, R.id.iv_resolution));
        assertEquals(R.drawable.btn_off, imageOf(activity, R.id.iv_setting_thumb));

        // Nothing is written until the screen stops.
        assertTrue(SettingConfig.isParaAutoSave(activity));
        // Still the defaults from before the clicks: auto-save true, right-hand false.
        assertFalse(SettingConfig.isRighHand(activity));

        // Pause comes before stop to keep the lifecycle order; the saved values are read after
        // stop.
        controller.pause().stop();
        assertFalse(SettingConfig.isParaAutoSave(activity));
        assertTrue(SettingConfig.isRighHand(activity));
        // The resolution toggle, switched on, is stored as 1.
        assertEquals(1, SettingConfig.getPreviewResolution(activity));
        assertFalse(SettingConfig.isThumbSnapshot(activity));
    }

    @Test
    public void resetClearsTheStoredTrimsAtOnceAndBackCloses() {
        SettingActivity activity =
                HomeScreen.open(alranix.ufo.R.id.btn_setting, SettingActivity.class).setup().get();
        // Stores offsets 11, 12, 13 and 14 for channels 1 to 4.
        for (int i = 1; i <= 4; i++) {
            SettingConfig.setTrimOffset(activity, i, 10 + i);
        }

        activity.findViewById(R.id.rl_reset).performClick();
        // The exact toast text, including its double space.
        assertEquals("Reset  parameters success", ShadowToast.getTextOfLatestToast());
        for (int i = 1; i <= 3; i++) {
            assertEquals(0, SettingConfig.getTrimOffset(activity, i));
        }
        // Channel 4 keeps its 14, so reset only covers channels 1 to 3.
        assertEquals(14, SettingConfig.getTrimOffset(activity, 4));
        // Reset does not close the screen; only the back image below does.
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutImageExtrasTheTogglesStillSaveAndBackDoesNothing() {
        // No image extras, so the toggles have no on or off drawables to show.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class);
        ActivityController<SettingActivity> controller =
                Robolectric.buildActivity(SettingActivity.class, intent).setup();
        SettingActivity activity = controller.get();

        activity.findViewById(R.id.iv_mode).performClick();
        // The click still flips the stored state but sets no drawable.
        assertNull(((ImageView) activity.findViewById(R.id.iv_mode)).getDrawable());
        activity.findViewById(R.id.iv_back).performClick();
        // Back without the extras leaves the activity running.
        assertFalse(activity.isFinishing());

        controller.pause().stop();
        // The click made without extras is still written on stop.
        assertTrue(SettingConfig.isRighHand(activity));
    }

    @Test
    public void resetClearsTheTrimsOnAPhoneThatWritesArabicDigits() {
        Locale locale = Locale.getDefault();
        // Egyptian Arabic with the arab numbering system, so numbers formatted with the default
        // locale come out in Arabic-Indic digits; reset must still clear the offset from 70 to 0.
        Locale.setDefault(Locale.forLanguageTag("ar-EG-u-nu-arab"));
        // The finally block restores the previous locale, so the change cannot leak into other
        // tests in the same JVM.
        try {
            SettingActivity activity =
                    HomeScreen.open(alranix.ufo.R.id.btn_setting, SettingActivity.class).setup().get();
            SettingConfig.setTrimOffset(activity, 1, 70);
            activity.findViewById(R.id.rl_reset).performClick();
            assertEquals(0, SettingConfig.getTrimOffset(activity, 1));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
