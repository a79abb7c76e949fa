/*
 * A horizontal bar made of two inflated child views whose layout weights split weightSum 1 between
 * a progress part and a background part in the ratio progress/max. Setting progress or max
 * recomputes both weights, and animateProgress moves progress through those setters frame by
 * frame.
 */
package com.selsalix.amara.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.selsalix.amara.R

import kotlinx.android.synthetic.main.custom_seekbar.view.*

class CustomSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): LinearLayout(context, attrs, defStyleAttr) {

    /*
     * Properties
     */

    var progress: Float = 0f
        set(value) {
            // Weights are computed from the new value and the current max before the field is
            // stored.
            calculateProgress(value, max)
            field = value
        }

    var max: Float = 1f
        set(value) {
            calculateProgress(progress, value)
            field = value
        }

    /*
     * Methods
     */

    init {
        // The layout must be inflated before the attributes are read, because the progress and max
        // setters touch seekbarProgress and seekbarBackground.
        inflate(context, R.layout.custom_seekbar, this)
        orientation = LinearLayout.HORIZONTAL
        weightSum = 1f

        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.CustomSeekBar, 0, 0)

        try {
            // styleable indices: 0 = progress color, 1 = background color, 2 = progress, 3 = max
            val progressColor: Int = attributes.getColor(0, ContextCompat.getColor(context, R.color.colorPrimary))
            val seekbarBackgroundColor: Int = attributes.getColor(1, Color.GRAY)
            // Progress is set before max, so the first layout uses max 1 and is then redone once
            // max is read.
            progress = attributes.getFloat(2, 0f)
            max = attributes.getFloat(3, 1f)
            setProgressColor(progressColor)
            setSeekBarBackgroundColor(seekbarBackgroundColor)
        } finally {
            attributes.recycle()
        }
    }

    fun setSeekBarBackgroundColor(color: Int) {
        seekbarBackground.setBackgroundColor(color)
    }

    fun setProgressColor(color: Int) {
        seekbarProgress.setBackgroundColor(color)
    }

    fun animateProgress(progress: Float, animationTime: Long = 2000) {
        // Starts from the current progress, and each animation frame goes through the setter,
        // which updates the layout weights.
        val valueAnimator = ValueAnimator.ofFloat(this.progress, progress)
        valueAnimator.duration = animationTime
        valueAnimator.addUpdateListener {
            this.progress = it.animatedValue as Float
        }
        valueAnimator.start()
    }

    private fun calculateProgress(progress: Float, max: Float) {
        val progressLayoutParams = seekbarProgress.layoutParams as LinearLayout.LayoutParams
        // For example, progress 3 with max 4 gives a weight of 0.75 for progress and 0.25 for the
        // background.
        progressLayoutParams.weight = progress / max
        seekbarProgress.layoutParams = progressLayoutParams

        val backgroundLayoutParams = seekbarBackground.layoutParams as LinearLayout.LayoutParams
        backgroundLayoutParams.weight = weightSum - progressLayoutParams.weight
        seekbarBackground.layoutParams = backgroundLayoutParams

    }

}
