/*
 * Text input layout that applies a locale typeface, chosen from a style attribute that defaults to
 * Regular, to itself and its inner edit field. Hint, text and error pass through processIfMyanmar,
 * and setHint, setText and setError each check the font before passing the value on.
 */
package com.selsalix.amara.view

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputLayout
import com.selsalix.amara.R
import com.selsalix.amara.utilities.FontExtensions.FontStyle
import com.selsalix.amara.utilities.FontExtensions.TypefaceSpan
import com.selsalix.amara.utilities.FontExtensions.getFontByLocale
import com.selsalix.amara.utilities.FontExtensions.getFontStyleFromAttributes
import com.selsalix.amara.utilities.addSpan
import com.selsalix.amara.utilities.processIfMyanmar

open class FontAwareTextInputLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : TextInputLayout(context, attrs, defStyleAttr) {

    var fontStyle: FontStyle?

    init {
        val a =
            context.theme.obtainStyledAttributes(attrs, R.styleable.FontAwareTextInputLayout, 0, 0)
        fontStyle = getFontStyleFromAttributes(a, styleableIndex = 0) ?: FontStyle.Regular
        resetFonts()
    }

    override fun setHint(hint: CharSequence?) {
        resetFonts()
        super.setHint(hint?.processIfMyanmar(context))
    }

    open fun setText(value: String?) {
        resetFonts()
        editText?.setText(value?.processIfMyanmar(context))
    }

    override fun setError(error: CharSequence?) {
        resetFonts()
        // A null error passes through as null. A processed String gets a TypefaceSpan of the
        // locale font, and any other CharSequence result is passed on without a span.
        super.setError(error?.let {
            val font = getFontByLocale(context, fontStyle)
            val processed = it.processIfMyanmar(context)
            processed.let {
                if (it is String) return@let it.addSpan(it, TypefaceSpan(font!!))
                return@let it
            }
        })
    }

    /**
     * The posted block runs after construction, so it can reach an edit field that a subclass
     * inflates in its own init. Its setText call re-enters this method, which then sees the new
     * typeface and posts nothing.
     */
    private fun resetFonts() {
        getFontByLocale(context, fontStyle)?.let {
            if(getTypeface() != it)
                post {
                    typeface = it
                    editText?.typeface = it
                    hint = hint?.processIfMyanmar(context)
                    setText(editText?.text.toString().processIfMyanmar(context))
                }
        }
    }
}
