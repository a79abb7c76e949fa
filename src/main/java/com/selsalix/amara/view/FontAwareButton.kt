/*
 * Button that takes its typeface from the current locale and a style attribute, defaulting to
 * Bold, and passes its text through processIfMyanmar. Each setText call checks the font first.
 */
package com.selsalix.amara.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.selsalix.amara.R
import com.selsalix.amara.utilities.FontExtensions.FontStyle
import com.selsalix.amara.utilities.FontExtensions.getFontByLocale
import com.selsalix.amara.utilities.FontExtensions.getFontStyleFromAttributes
import com.selsalix.amara.utilities.processIfMyanmar

open class FontAwareButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatButton(context, attrs) {

    var fontStyle: FontStyle?

    init {
        val a =
            context.theme.obtainStyledAttributes(attrs, R.styleable.FontAwareButton, 0, 0)
        fontStyle = getFontStyleFromAttributes(a, styleableIndex = 0) ?: FontStyle.Bold
        a.recycle()
        resetFonts()
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType) {
        resetFonts()
        super.setText(text?.processIfMyanmar(context), type)
    }

    /**
     * The switch is posted only when the locale font differs from the current typeface, and the
     * posted block also reprocesses hint and text. Assigning text re-enters setText, which then
     * finds the typeface matching and posts nothing more.
     */
    private fun resetFonts() {
        getFontByLocale(context, fontStyle)?.let {
            if (getTypeface() != it)
                post {
                    typeface = it
                    hint = hint?.processIfMyanmar(context)
                    val textString = text.toString()
                    text = textString.processIfMyanmar(context)
                }
        }
    }
}
