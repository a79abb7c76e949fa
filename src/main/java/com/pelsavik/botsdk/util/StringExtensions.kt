package com.pelsavik.botsdk.util

import android.graphics.Color

/**
 * "#RRGGBB" or "#AARRGGBB" as a colour int; a malformed string throws IllegalArgumentException.
 */
fun String.toColor(): Int = Color.parseColor(this)
