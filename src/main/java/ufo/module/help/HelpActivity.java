/*
 * Paged help screen: onCreate reads the image ids from the Intent, builds one stretched ImageView
 * per id into pages, then attaches a ViewPager whose adapter serves those views, optionally with a
 * dot indicator. The order matters: populateViews must fill pages before setupPager sets the
 * adapter, because getCount reads pages.size().
 */
package ufo.module.help;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ufo.module.help.view.ReccBannerIndicator;

public class HelpActivity extends AHelpBaseActivity {
    /**
     * Each page view is created once here and then added to and removed from the pager as it
     * scrolls.
     */
    List<ImageView> pages = new ArrayList<>();

    private void setupPager() {
        Intent intent = getIntent();
        // Defaults to true; when false the pages still show, without the indicator.
        boolean doIndicator = intent.getBooleanExtra("indicator", true);
        final ViewPager pager = (ViewPager)findViewById(R.id.viewpage);
        ImagePagerAdapter adapter = new ImagePagerAdapter();
        pager.setAdapter(adapter);
        final ReccBannerIndicator indicator = (ReccBannerIndicator)findViewById(R.id.indicator);
        if (doIndicator) {
            indicator.setViewPager(pager);
            // The indicator does not track the pager by itself; this listener pushes each newly
            // selected page into it.
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    indicator.setCurrentPosition(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } else {
            indicator.setVisibility(View.GONE);
        }
    }

    private void populateViews() {
        if (imageResIds != null) {
            // A null array leaves pages empty, so the pager shows nothing and the indicator draws
            // no dots.
            for (int id : imageResIds) {
                ImageView img = new ImageView(this);
                img.setImageResource(id);
                img.setScaleType(ImageView.ScaleType.FIT_XY);
                pages.add(img);
            }
        }
    }

    @Override
    protected void onBackClicked() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        loadImages();
        populateViews();
        setupPager();
        setupBackButton();
    }

    /**
     * Serves the prebuilt views by index; the page view itself is the key object, which is why
     * isViewFromObject compares identity.
     */
    class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same cached view so it can be added again when the page comes back.
            container.removeView(pages.get(position));
        }
    }
}
