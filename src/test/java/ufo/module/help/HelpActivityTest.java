/*
 * Drives the help screens under Robolectric: HelpActivity, when opened from the home screen's help
 * button, shows three pager pages, its indicator highlights the current page, and back finishes
 * it. GDHelpActivity shows the first image id from the KEY_IMAGES extra. Either screen started
 * without extras shows nothing, and an "indicator" extra of false hides the indicator but keeps
 * the pages. selectedDot finds the highlighted dot by drawing the indicator into a bitmap and
 * sampling pixels, so it depends on the dot drawable's width and the span dimension.
 */
package ufo.module.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import alranix.ufo.HomeScreen;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    /**
     * Colour expected at the centre of the highlighted dot; Color.rgb gives full alpha, and the
     * pixel comparison below must match it exactly.
     */
    private static final int SELECTED = Color.rgb(0xFF, 0x6F, 0x00);

    /** Which of the indicator's three dots is drawn in the selected colour. */
    private static int selectedDot(View indicator) {
        // A view that has never been measured and laid out has zero size and draws nothing, so it
        // is given a fixed 300x40 box before drawing.
        indicator.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        indicator.layout(0, 0, 300, 40);
        Bitmap bitmap = Bitmap.createBitmap(300, 40, Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));

        int dot = indicator.getResources().getDrawable(R.drawable.recc_banner_indicator_normal)
                .getIntrinsicWidth();
        int span = indicator.getResources().getDimensionPixelSize(R.dimen.recc_banner_indicator_span);
        // Left edge of the first dot, with the three dots and their two gaps centred in the 300 px
        // width; with a 20 px dot and a 10 px span this gives (300 - 60 - 20) / 2 = 110, so the
        // dot centres sampled are 120, 150 and 180.
        int left = (300 - 3 * dot - 2 * span) / 2;
        // Stays -1 if no dot matches; if several match, the last one wins.
        int selected = -1;
        for (int i = 0; i < 3; i++) {
            // Samples one pixel at each dot's horizontal centre, on row 20, the middle of the 40
            // px height.
            if (bitmap.getPixel(left + i * (dot + span) + dot / 2, 20) == SELECTED) {
                selected = i;
            }
        }
        return selected;
    }

    @Test
    public void pagesSwipeAndTheIndicatorFollowsThenBackCloses() {
        HelpActivity activity =
                HomeScreen.open(alranix.ufo.R.id.btn_help, HelpActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpage);
        View indicator = activity.findViewById(R.id.indicator);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, selectedDot(indicator));

        // Jumps two pages forward and then one back, so the indicator must follow non-adjacent
        // moves in both directions.
        pager.setCurrentItem(2);
        assertEquals(2, selectedDot(indicator));
        pager.setCurrentItem(1);
        assertEquals(1, selectedDot(indicator));

        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gdHelpShowsTheFirstImageThenBackCloses() {
        // The intent is kept, rather than built inside a controller, so the expected image id can
        // be read from its KEY_IMAGES extra.
        Intent intent = HomeScreen.press(alranix.ufo.R.id.btn_help_gd, GDHelpActivity.class);
        GDHelpActivity activity =
                Robolectric.buildActivity(GDHelpActivity.class, intent).setup().get();
        ImageView image = (ImageView) activity.findViewById(R.id.iv_help);
        // Compares the first id in the extra with the resource the shown drawable was created
        // from.
        assertEquals(intent.getIntArrayExtra(AHelpBaseActivity.KEY_IMAGES)[0],
                shadowOf(image.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpWithoutImagesShowsNoPages() {
        // A bare intent with no extras: the pager must end up with zero pages and the GD screen
        // with no drawable, rather than failing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        assertEquals(0, ((ViewPager) help.findViewById(R.id.viewpage)).getAdapter().getCount());

        // Reuses the same extra-less intent, only retargeted to the other activity.
        intent.setClass(RuntimeEnvironment.getApplication(), GDHelpActivity.class);
        GDHelpActivity gd = Robolectric.buildActivity(GDHelpActivity.class, intent).setup().get();
        assertNull(((ImageView) gd.findViewById(R.id.iv_help)).getDrawable());
    }

    @Test
    public void withoutTheIndicatorThePagesStillShow() {
        Intent intent = HomeScreen.press(alranix.ufo.R.id.btn_help, HelpActivity.class);
        // False hides the indicator (GONE) but must not reduce the page count.
        intent.putExtra("indicator", false);
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.viewpage)).getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.indicator).getVisibility());
    }
}
