/*
 * Custom view that draws one dot per page of an attached ViewPager as a centred row, with the
 * selected page using a different drawable. Nothing is drawn until setViewPager is called.
 * setCurrentPosition changes the highlight, and until a position is set, onDraw takes it from the
 * pager's current item.
 */
package ufo.module.help.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import ufo.module.help.R;

public class ReccBannerIndicator extends View {
    private ViewPager viewPager;
    private int currentPosition;
    private Resources resources;
    private Drawable normalDrawable;
    private Drawable selectedDrawable;
    /**
     * Gap in pixels between neighbouring dots, read from a dimension resource.
     */
    private int spanWidth;

    public ReccBannerIndicator(Context context) {
        super(context);
        init();
    }

    public ReccBannerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ReccBannerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        resources = getResources();
        currentPosition = -1;

        normalDrawable = resources.getDrawable(R.drawable.recc_banner_indicator_normal);
        selectedDrawable = resources.getDrawable(R.drawable.recc_banner_indicator_selected);

        spanWidth = resources.getDimensionPixelSize(R.dimen.recc_banner_indicator_span);
    }

    /**
     * Lays the dots out as one horizontally centred row, e.g. width 200, three 10 px dots, span 5:
     * total 3*10+2*5=40, so the lefts are 80, 95 and 110; every dot is vertically centred using
     * the normal drawable's size for both states.
     */
    private ArrayList<Rect> computeIndicatorRects() {
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter.getCount();

        ArrayList<Rect> rects = new ArrayList<>(count);

        int indicatorAreaWidth = getWidth();
        int indicatorAreaHeight = getHeight();

        int drawableWidth = normalDrawable.getIntrinsicWidth();
        int drawableHeight = normalDrawable.getIntrinsicHeight();
        int allIndicatorsWidth = count * drawableWidth + (count - 1) * spanWidth;

        for (int i = 0; i < count; i++) {
            Rect r = new Rect();
            r.left = (indicatorAreaWidth - allIndicatorsWidth) / 2
                    + i * (drawableWidth + spanWidth);
            r.top = (indicatorAreaHeight - drawableHeight) / 2;
            r.right = r.left + drawableWidth;
            r.bottom = r.top + drawableHeight;

            rects.add(r);
        }

        return rects;
    }

    /**
     * Skips invalidate when the position is unchanged, avoiding redundant redraws.
     */
    public void setCurrentPosition(int currentPosition) {
        if (this.currentPosition != currentPosition) {
            this.currentPosition = currentPosition;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (viewPager == null)
            return;

        // An empty adapter draws nothing, so no zero-dot layout is computed.
        if (viewPager.getAdapter().getCount() == 0)
            return;

        if (currentPosition == -1) {
            if (viewPager != null) {
                currentPosition = viewPager.getCurrentItem();
            }
        }

        // 计算可用的indicator区域;
        ArrayList<Rect> rects = computeIndicatorRects();
        int rectCount = rects.size();
        Drawable draw;
        for (int i = 0; i < rectCount; i++) {
            // A position outside 0..count-1 leaves every dot in the normal state.
            if (i == currentPosition) {
                draw = selectedDrawable;
                // Both drawables are shared across dots, so their bounds are reset before each
                // draw call.
                selectedDrawable.setBounds(rects.get(i));
            } else {
                draw = normalDrawable;
                normalDrawable.setBounds(rects.get(i));
            }

            draw.draw(canvas);
        }
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;

        invalidate();
    }
}
