package com.selsalix.amara.view

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.selsalix.amara.R
import com.selsalix.amara.utilities.FontExtensions
import com.selsalix.amara.utilities.FontExtensions.FontStyle
import com.selsalix.amara.utilities.processIfMyanmar

class FontAwareTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatTextView(context, attrs, defStyleAttr) {

    var fontStyle: FontStyle?

    init {
        val a: TypedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.FontAwareTextView, 0, 0
        )
        // Reads styleable index 0; Regular is used when the attribute is absent.
        fontStyle = FontExtensions.getFontStyleFromAttributes(a, 0) ?: FontStyle.Regular
        resetFonts()
    }


    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        resetFonts()
        super.setText(text?.processIfMyanmar(context), type)
    }

    private fun resetFonts() {
        FontExtensions.getFontByLocale(context, fontStyle)?.let {
            // The posted block calls setText, which calls resetFonts again; this check finds the
            // font already applied and stops the repost loop. The link handling that a caller set
            // (setText with an autoLinkMask puts back the plain LinkMovementMethod) is kept.
            if (typeface != it) {
                post {
                    typeface = it
                    hint = hint?.processIfMyanmar(context)
                    val movement = movementMethod
                    setText(text)
                    movementMethod = movement
                }
            }
        }
    }
}
