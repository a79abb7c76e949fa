/*
 * Stand-in for the image slider library's PagerIndicator (com.glide.slider.library), which no
 * registry here serves: a row of dots, one per slide, the current one drawn darker. The slider
 * attaches it to its pager (setCustomIndicator); IndicatorVisibility shows or hides it.
 */
package com.glide.slider.library.indicators;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

public class PagerIndicator extends LinearLayout {

    public enum IndicatorVisibility {
        Visible,
        Invisible
    }

    private static final int SELECTED = Color.DKGRAY;
    private static final int UNSELECTED = Color.LTGRAY;

    private ViewPager pager;

    private final DataSetObserver slidesChanged = new DataSetObserver() {
        @Override
        public void onChanged() {
            redraw();
        }
    };

    private final ViewPager.SimpleOnPageChangeListener pageChanged = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            redraw();
        }
    };

    public PagerIndicator(Context context) {
        this(context, null);
    }

    /**
     * The attributes go only to LinearLayout. The library's indicator also reads its own styling
     * attributes, such as dot shape and selected and unselected colours. Here they have no effect,
     * and the dots are fixed grey circles.
     */
    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /** Follows the given pager's slides and current page. */
    public void setViewPager(ViewPager viewPager) {
        if (pager != null) {
            pager.removeOnPageChangeListener(pageChanged);
            pager.getAdapter().unregisterDataSetObserver(slidesChanged);
        }
        pager = viewPager;
        pager.addOnPageChangeListener(pageChanged);
        pager.getAdapter().registerDataSetObserver(slidesChanged);
        redraw();
    }

    public void setIndicatorVisibility(IndicatorVisibility visibility) {
        setVisibility(visibility == IndicatorVisibility.Visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void redraw() {
        removeAllViews();
        int count = pager.getAdapter().getCount();
        int size = Math.round(8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == pager.getCurrentItem() ? SELECTED : UNSELECTED);
            View view = new View(getContext());
            view.setBackground(dot);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(view, params);
        }
    }
}
