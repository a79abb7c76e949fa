/*
 * Chooses typefaces from a font style and the saved locale. FontStyle is read from an integer
 * layout attribute, and getFontByLocale maps it to a regular font resource. When the locale is
 * "my", every style maps to the single mymm font. TypefaceSpan applies a chosen typeface to a span
 * of text.
 */
package com.selsalix.amara.utilities

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import androidx.core.content.res.ResourcesCompat
import com.selsalix.amara.Preferences
import com.selsalix.amara.R

object FontExtensions {
    /**
     * Sets the typeface both when text is measured and when it is drawn, so layout sizes match
     * what is rendered, and it adds subpixel positioning.
     */
    class TypefaceSpan(typeface: Typeface) : MetricAffectingSpan() {
        private val mTypeface: Typeface = typeface
        override fun updateMeasureState(p: TextPaint) {
            p.typeface = mTypeface

            p.flags = p.flags or Paint.SUBPIXEL_TEXT_FLAG
        }

        override fun updateDrawState(tp: TextPaint) {
            tp.typeface = mTypeface

            tp.flags = tp.flags or Paint.SUBPIXEL_TEXT_FLAG
        }

    }

    enum class FontStyle(val id: Int) {
        Medium(42),Regular(69),Bold(420);

    companion object {

        /**
         * Linear search over the three styles; an id that matches none throws
         * IllegalArgumentException, so attribute values in layouts must equal these ids.
         */
        fun fromId(id: Int): FontStyle {
            for (value in values()) {
                if (value.id == id) return value
            }
            throw IllegalArgumentException()
        }
    }

    }

    /**
     * An unset attribute gives null instead of throwing, because -1 is skipped before fromId runs.
     */
    fun getFontStyleFromAttributes(a: TypedArray, styleableIndex: Int): FontStyle? {
        // -1 means the attribute is not set
        return a.getInt(styleableIndex, -1)
            .takeIf { it != -1 }
            ?.let { FontStyle.fromId(it) }
    }

    fun isBurmese(context: Context):Boolean{
        val language = Preferences.getCurrentLocale(context)
        return language == "my"
    }

    fun getFontByLocale(context: Context, fontStyle: FontStyle?): Typeface? {
        val isBurmese = isBurmese(context)
        // A null style returns null from the whole function, so no font resource is loaded.
        val fontRes = when(fontStyle) {
            FontStyle.Medium -> if (!isBurmese) R.font.medium else R.font.mymm
            FontStyle.Regular -> if (!isBurmese) R.font.regular else R.font.mymm
            FontStyle.Bold -> if (!isBurmese) R.font.bold else R.font.mymm
            else -> return null
        }
        return ResourcesCompat.getFont(context, fontRes)
    }

}
