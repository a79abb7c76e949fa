/*
 * Specializes DataPack so that the primary color comes from its own color string, falling back to
 * the app's primary color resource when that string is null.
 */
package com.selsalix.amara.model

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.selsalix.amara.R

class MainDataPack(title: String, remainingData: Float?, maxData: Float?,
                   validUntil: Long, primaryColor: String, secondaryColor: String, isUnlimited: Boolean)
    : DataPack(title, remainingData, maxData, validUntil, primaryColor, secondaryColor, isUnlimited) {

    override fun getPrimaryColor(context: Context): Int {
        // Color.parseColor throws IllegalArgumentException when the string cannot be parsed.
        return if (primaryColor != null) Color.parseColor(primaryColor) else ContextCompat.getColor(context, R.color.colorPrimary)
    }
}
