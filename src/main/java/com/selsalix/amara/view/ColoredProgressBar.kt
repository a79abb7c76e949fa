/*
 * An indeterminate progress bar tinted with a styleable color, with two ways to change its
 * visibility. show and hide simply post a visibility change. delayedShow and delayedHide wait
 * MIN_DELAY before appearing and, once visible, stay up at least MIN_SHOW_TIME. mIsShown holds the
 * requested state and mStartTime the moment the bar actually appeared, or -1. The attach and
 * detach callbacks post or cancel the pending runnables to match.
 */
package com.selsalix.amara.view

import android.content.Context
import android.graphics.PorterDuff
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar

import androidx.core.content.ContextCompat

import com.selsalix.amara.R
import com.selsalix.amara.utilities.ProgressInterface

class ColoredProgressBar : ProgressBar, ProgressInterface {

    /**
     * A bar that appeared through mDelayedShow is kept visible at least this long before
     * delayedHide takes effect.
     */
    private val MIN_SHOW_TIME = 500L // ms
    private val MIN_DELAY = 500L // ms

    override fun show() {
        // Posting queues the change on the view's message queue; show and hide do not touch
        // mIsShown or mStartTime.
        post {
            visibility = View.VISIBLE
        }
    }

    override fun hide() {
        post {
            visibility = View.GONE
        }
    }

    /*
     * Constructors
     */

    constructor(context: Context) : super(context) {
        init(context, null)
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // A bar inflated as visible counts as already shown, so a later delayedHide acts on it and
        // delayedShow is ignored.
        mIsShown = visibility == View.VISIBLE
        init(context, attrs)
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        mIsShown = visibility == View.VISIBLE
        init(context, attrs)
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(context, attrs)
    }

    /*
     * Properties
     */

    private var progressColor: Int = 0

    /**
     * -1 means the bar has not been made visible by mDelayedShow since the last hide.
     */
    var mStartTime = -1L // mark when this view started to show

    private val mDelayedHide = Runnable {
        visibility = View.GONE
        mStartTime = -1
    }

    private val mDelayedShow = Runnable {
        mStartTime = SystemClock.uptimeMillis()
        visibility = View.VISIBLE
    }

    /*
     * Methods
     */

    private fun init(context: Context, attrs: AttributeSet?) {
        // Index 0 of the ColoredProgressBar styleable is read; when it is unset, colorPrimaryDark
        // is used.
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.ColoredProgressBar, 0, 0)
        try {
            // first styleable attribute: progress color
            progressColor = attributes.getColor(0, ContextCompat.getColor(context, R.color.colorPrimaryDark))
        } finally {
            attributes.recycle()
        }
        // SRC_IN replaces the spinner's colors with progressColor and keeps the drawable's alpha
        // shape.
        indeterminateDrawable.setColorFilter(progressColor, PorterDuff.Mode.SRC_IN)
    }

    fun setProgressColor(color: Int) {
        this.progressColor = color
        indeterminateDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    // register whether the attachedToWindow to avoid posting before the parent is attached
    private var mIsAttachedToWindow = false
    private var mIsShown = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mIsAttachedToWindow = true
        // a show requested before attaching is posted now
        if (mIsShown && visibility != View.VISIBLE) {
            // A show requested before attaching is scheduled now with the usual MIN_DELAY.
            postDelayed(mDelayedShow, MIN_DELAY)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mIsAttachedToWindow = false
        // Pending runnables are dropped on detach; if a hide was requested while the bar was up,
        // it is applied at once below.
        removeCallbacks(mDelayedHide)
        removeCallbacks(mDelayedShow)

        if (!mIsShown && mStartTime != -1L) {
            visibility = View.GONE      // pending hide was removed, hide now
        }
        mStartTime = -1L
    }

    fun delayedHide() {
        if (mIsShown) {
            mIsShown = false
            if (mIsAttachedToWindow) {
                // Cancels a show still waiting out MIN_DELAY, so a short task never makes the bar
                // appear.
                removeCallbacks(mDelayedShow)
            }
            // For example, shown at t=1000 and hidden at t=1200 gives diff 200, so the hide is
            // posted 300 ms later and the bar stays up 500 ms in all.
            val diff = SystemClock.uptimeMillis() - mStartTime
            if (mStartTime != -1L && diff < MIN_SHOW_TIME) {
                postDelayed(mDelayedHide, MIN_SHOW_TIME - diff)
            } else {
                visibility = View.GONE
                mStartTime = -1L
            }
        }
    }

    fun delayedShow() {
        if (!mIsShown) {
            mIsShown = true
            if (mIsAttachedToWindow) {
                // Cancels a pending hide; if the bar is still up (mStartTime set), it just stays
                // visible without a new delay.
                removeCallbacks(mDelayedHide)
                if (mStartTime == -1L) {    // No show has been executed.
                    postDelayed(mDelayedShow, MIN_DELAY)
                }
            }
        }
    }
}
