/*
 * Carries a background as a URL string, empty by default, or an optional gradient Drawable.
 */
package com.pelsavik.botsdk.models

import android.graphics.drawable.Drawable

data class GetBackgroundOption(
    var url: String = "",
    var gradient: Drawable? = null
)
