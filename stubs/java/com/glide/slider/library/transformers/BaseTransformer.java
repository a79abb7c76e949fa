/*
 * Stand-in for the image slider library's BaseTransformer (com.glide.slider.library), which no
 * registry here serves: a page transformer whose subclasses implement onTransform(page, position),
 * called for each page as the slider's pager scrolls (position 0 = centred, -1/1 = one page off).
 */
package com.glide.slider.library.transformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public abstract class BaseTransformer implements ViewPager.PageTransformer {

    protected abstract void onTransform(View page, float position);

    @Override
    public void transformPage(View page, float position) {
        onTransform(page, position);
    }
}
