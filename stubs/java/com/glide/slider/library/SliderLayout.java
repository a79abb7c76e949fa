/*
 * Stand-in for the image slider library's SliderLayout (com.glide.slider.library), which no
 * registry here serves. Only what the app calls: addSlider, removeAllSliders,
 * stopCyclingWhenTouch, setCustomIndicator, startAutoCycle, setIndicatorVisibility and
 * setPagerTransformer. It holds the slides in a ViewPager; auto-cycling moves to the next slide
 * (wrapping round) every CYCLE_MILLIS until a touch stops it (when stopCyclingWhenTouch(true)) or
 * the view leaves the window.
 */
package com.glide.slider.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.glide.slider.library.indicators.PagerIndicator;
import com.glide.slider.library.slidertypes.TextSliderView;
import com.glide.slider.library.transformers.BaseTransformer;

import java.util.ArrayList;
import java.util.List;

public class SliderLayout extends FrameLayout {
    private static final long CYCLE_MILLIS = 4000;

    private final List<TextSliderView> slides = new ArrayList<>();
    private final ViewPager pager;
    private PagerIndicator indicator;
    private boolean stopCyclingWhenTouch;

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return slides.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View page = slides.get(position).getView();
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }
    };

    private final Runnable nextSlide = new Runnable() {
        @Override
        public void run() {
            if (!slides.isEmpty()) {
                // From the last slide this scrolls back across every slide to the first, whereas
                // the library's looping pager moves straight on to the first slide.
                pager.setCurrentItem((pager.getCurrentItem() + 1) % slides.size(), true);
            }
            postDelayed(this, CYCLE_MILLIS);
        }
    };

    public SliderLayout(Context context) {
        this(context, null);
    }

    /**
     * The attributes reach only FrameLayout here. The library's SliderLayout also reads its own
     * attributes, including auto-cycling, which it turns on by default. This one cycles only after
     * startAutoCycle() is called.
     */
    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        pager.setAdapter(adapter);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addSlider(TextSliderView slide) {
        slides.add(slide);
        adapter.notifyDataSetChanged();
    }

    public void removeAllSliders() {
        slides.clear();
        adapter.notifyDataSetChanged();
    }

    public void stopCyclingWhenTouch(boolean stop) {
        stopCyclingWhenTouch = stop;
    }

    public void setCustomIndicator(PagerIndicator indicator) {
        this.indicator = indicator;
        indicator.setViewPager(pager);
    }

    public void setIndicatorVisibility(PagerIndicator.IndicatorVisibility visibility) {
        if (indicator != null) {
            indicator.setIndicatorVisibility(visibility);
        }
    }

    public void setPagerTransformer(boolean reverseDrawingOrder, BaseTransformer transformer) {
        pager.setPageTransformer(reverseDrawingOrder, transformer);
    }

    public void startAutoCycle() {
        removeCallbacks(nextSlide);
        postDelayed(nextSlide, CYCLE_MILLIS);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (stopCyclingWhenTouch && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            removeCallbacks(nextSlide);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(nextSlide);
        super.onDetachedFromWindow();
    }
}
