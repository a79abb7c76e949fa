/*
 * Open data pack model whose color getters parse optional color strings and fall back to app color
 * resources when those strings are null.
 */
package com.selsalix.amara.model

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.selsalix.amara.R

open class DataPack(
    val title: String,
    val remainingData: Float? = null,
    val maxData: Float? = null,
    val validUntil: Long,
    val primaryColor: String?,
    val secondaryColor: String?,
    val isUnlimited: Boolean
) {

    open fun getPrimaryColor(context: Context): Int =
        if (primaryColor != null) {
            // Color.parseColor throws IllegalArgumentException for an unparseable string; only
            // null takes the fallback.
            Color.parseColor(primaryColor)
        } else {
            ContextCompat.getColor(context, R.color.colorPrimaryDark)
        }

    open fun getSecondaryColor(context: Context): Int =
        if (secondaryColor != null) {
            Color.parseColor(secondaryColor)
        } else {
            ContextCompat.getColor(context, R.color.liteGreenBackground)
        }
}
