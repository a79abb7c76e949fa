/*
 * A font-aware button with a rounded ripple background. The background is built from styled
 * attributes read once in init. The radius read there is kept, so later size changes can rebuild a
 * matching round outline. The button shows a gray tint while disabled. When it has a left or right
 * drawable, the text and drawable are drawn centered as one block.
 */
package com.selsalix.amara.view

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import androidx.core.content.ContextCompat
import com.selsalix.amara.R
import com.selsalix.amara.utilities.setRippleBackground

class RippleButton(context: Context, attrs: AttributeSet) : FontAwareButton(context, attrs) {
    val radius: Float

    init {
        val a: TypedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.RippleButton, 0, 0
        )
        try {
            // Attribute indices are 3 for radius, 0 for background color, 2 for stroke width and 1
            // for stroke color. An unset attribute reads as 0.
            radius = a.getDimension(3, 0f)
            val bgColor = a.getColor(0, 0)
            val strokeWidth = a.getDimension(2, 0f).toInt()
            val strokeColor = a.getColor(1, 0)
            setRippleBackground(bgColor, radius = radius, showRipple = true, borderWidth = strokeWidth, borderColor = strokeColor)
        } finally {
            // Recycling in finally returns the TypedArray even when a read throws.
            a.recycle()
        }
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The outline is rebuilt for each new size with the stored radius. Outline providers
            // exist only from Lollipop on.
            outlineProvider = RoundOutlineProvider(width, height, radius)
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        if (!enabled) {
            // MULTIPLY with gray darkens the ripple background while the button is disabled.
            // Enabling clears the filter.
            background.setColorFilter(
                ContextCompat.getColor(
                    context,
                    R.color.button_gray
                ), PorterDuff.Mode.MULTIPLY
            )
        } else {
            background.setColorFilter(null)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val paint = paint
        val (leftDrawable, _, rightDrawable, _) = compoundDrawables
        if (leftDrawable != null || rightDrawable != null) {
            // Center text and side drawable together horizontally
            gravity = Gravity.START or Gravity.CENTER
            // The left drawable's width is used, or the right one's if there is no left. For
            // example, 100 px of text, 8 px of padding and a 24 px icon give 132. In a 300 px
            // button the shift is 84.
            val contentWidth =
                paint.measureText(text.toString()) + compoundDrawablePadding + (leftDrawable?.intrinsicWidth
                    ?: (rightDrawable?.intrinsicWidth ?: 0))
            val translate = (width - contentWidth) / 2
            canvas.translate(translate, 0f)
        }
        super.onDraw(canvas)
    }
}
