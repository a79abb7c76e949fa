package com.pelsavik.botsdk.util

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

/**
 * Draws the spanned text in the given typeface (when there is one) and colour.
 */
class FontSpan(family: String, private val typeface: Typeface?, private val color: Int) :
    TypefaceSpan(family) {

    override fun updateDrawState(ds: TextPaint) {
        typeface?.let { ds.typeface = it }
        ds.color = color
    }

    override fun updateMeasureState(paint: TextPaint) {
        typeface?.let { paint.typeface = it }
    }
}
