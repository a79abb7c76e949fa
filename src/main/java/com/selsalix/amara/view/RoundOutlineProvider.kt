package com.selsalix.amara.view

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Outlines a view as a rectangle of the given size with corners of the given radius.
 */
class RoundOutlineProvider(private val width: Int, private val height: Int, private val radius: Float) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, width, height, radius)
    }
}
