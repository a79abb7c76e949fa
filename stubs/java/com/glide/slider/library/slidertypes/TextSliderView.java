/*
 * Stand-in for the image slider library's TextSliderView (com.glide.slider.library), which no
 * registry here serves. Only what the app calls: the constructor, image(url),
 * setRequestOption(RequestOptions), setProgressBarVisible(boolean) and
 * setOnSliderClickListener(...). The slider asks it for its page (getView()): the image loaded with
 * the image loader and the given options, a progress bar over it until the load ends (when asked
 * for), and a tap on the page calls the click listener.
 */
package com.glide.slider.library.slidertypes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

public class TextSliderView {

    public interface OnSliderClickListener {
        void onSliderClick(TextSliderView slider);
    }

    private final Context context;
    private String url;
    private RequestOptions requestOptions = new RequestOptions();
    private boolean progressBarVisible;
    private OnSliderClickListener onSliderClickListener;

    public TextSliderView(Context context) {
        this.context = context;
    }

    public TextSliderView image(String url) {
        this.url = url;
        return this;
    }

    public TextSliderView setRequestOption(RequestOptions requestOptions) {
        this.requestOptions = requestOptions;
        return this;
    }

    public TextSliderView setProgressBarVisible(boolean visible) {
        this.progressBarVisible = visible;
        return this;
    }

    public TextSliderView setOnSliderClickListener(OnSliderClickListener listener) {
        this.onSliderClickListener = listener;
        return this;
    }

    /** The page the slider shows for this slide. */
    public View getView() {
        FrameLayout page = new FrameLayout(context);
        ImageView image = new ImageView(context);
        page.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final ProgressBar progressBar = new ProgressBar(context);
        progressBar.setVisibility(progressBarVisible ? View.VISIBLE : View.GONE);
        page.addView(progressBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        page.setOnClickListener(v -> {
            if (onSliderClickListener != null) {
                onSliderClickListener.onSliderClick(this);
            }
        });
        Glide.with(context)
                .load(url)
                .apply(requestOptions)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                                boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(image);
        return page;
    }
}
