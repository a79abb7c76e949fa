/*
 * A plain TextView with a rounded ripple background and a gray tint while disabled. Init reads
 * radius from attribute index 1 and background color from index 0, with 0 for any unset attribute.
 * It applies them through the View extension and recycles the TypedArray in finally. The public
 * setRippleBackground lets callers replace the background later with new color, radius or ripple
 * settings.
 */
package com.selsalix.amara.view

import android.content.Context
import android.content.res.TypedArray
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.selsalix.amara.R
import com.selsalix.amara.utilities.setRippleBackground

class RippleTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    TextView(context, attrs, defStyleAttr) {
    init {
        val a: TypedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.RippleTextView, 0, 0
        )
        try {
            val radius = a.getDimension(1, 0f)
            val bgColor = a.getColor(0, 0)
            (this as View).setRippleBackground(backgroundColor = bgColor, radius = radius, showRipple = true)
        } finally {
            a.recycle()
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        if (!enabled) {
            // MULTIPLY with gray darkens the current background. Enabling clears the filter again.
            background.setColorFilter(ContextCompat.getColor(context, R.color.button_gray), PorterDuff.Mode.MULTIPLY)
        } else {
            background.setColorFilter(null)
        }
    }

    fun setRippleBackground(bgColor: Int, radius: Float, showRipple: Boolean = true) {
        // Cast so the View extension is called instead of this member
        (this as View).setRippleBackground(backgroundColor = bgColor, radius = radius, showRipple = showRipple)
    }
}
