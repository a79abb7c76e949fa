package com.pelsavik.botsdk.util

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.View
import com.pelsavik.botsdk.Constants.LanguageAlignment
import com.pelsavik.botsdk.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Sizes, colours, fonts and text helpers for the chat's views. Colours come from the branding as
 * "#RRGGBB" strings, any of which may be missing.
 */
object FontUtils {

    /**
     * Without a context the system's display metrics are used.
     */
    @JvmStatic
    fun dpToPx(dp: Int): Int = dpToPx(null, dp)

    @JvmStatic
    fun dpToPx(context: Context?, dp: Int): Int {
        val metrics = (context?.resources ?: Resources.getSystem()).displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), metrics).toInt()
    }

    @JvmStatic
    fun convertDpToPx(dp: Int): Int = dpToPx(null, dp)

    @JvmStatic
    fun convertDpToPx(context: Context?, dp: Int): Int = dpToPx(context, dp)

    /**
     * A missing or malformed colour gives transparent, so the view behind shows through.
     */
    @JvmStatic
    fun parseColor(color: String?): Int {
        if (color.isNullOrEmpty()) return Color.TRANSPARENT
        return try {
            Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
            Color.TRANSPARENT
        }
    }

    /**
     * The theme colour itself; black when the branding has none.
     */
    @JvmStatic
    fun parseThemeColor(themeColor: String?): Int {
        if (themeColor.isNullOrEmpty()) return Color.BLACK
        return try {
            Color.parseColor(themeColor)
        } catch (e: IllegalArgumentException) {
            Color.BLACK
        }
    }

    /**
     * A text colour readable on the given background: dark grey on light or missing backgrounds,
     * white on dark ones.
     */
    @JvmStatic
    fun parseTextColor(backgroundColor: String?): Int {
        val background = parseColor(backgroundColor)
        if (Color.alpha(background) == 0) return Color.DKGRAY
        val luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background) +
            0.114 * Color.blue(background)) / 255
        return if (luminance > 0.6) Color.DKGRAY else Color.WHITE
    }

    /**
     * A top-to-bottom gradient through the three stops of the branding's background.
     */
    @JvmStatic
    fun createGradient(topColor: String?, midColor: String?, bottomColor: String?): Drawable =
        GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(parseColor(topColor), parseColor(midColor), parseColor(bottomColor))
        )

    /**
     * The theme font family in the branding's weight: "bold" (or "semibold") gives bold, "italic"
     * italic, anything else normal. An unknown family falls back to the system font.
     */
    @JvmStatic
    fun getTypeface(context: Context?, themeFont: String?, fontWeight: String?): Typeface {
        val weight = fontWeight?.toLowerCase(Locale.ROOT) ?: ""
        val style = when {
            weight.contains("bold") && weight.contains("italic") -> Typeface.BOLD_ITALIC
            weight.contains("bold") -> Typeface.BOLD
            weight.contains("italic") -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }
        return Typeface.create(themeFont, style)
    }

    @JvmStatic
    fun createTypeface(context: Context?, themeFont: String?, fontWeight: String?): Typeface =
        getTypeface(context, themeFont, fontWeight)

    @JvmStatic
    fun loadTypeface(context: Context?, themeFont: String?, fontWeight: String?): Typeface =
        getTypeface(context, themeFont, fontWeight)

    /**
     * A message's time of day, e.g. "03:07 PM".
     */
    @JvmStatic
    fun formatTimestamp(createdAt: Long): String =
        SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(createdAt))

    @JvmStatic
    fun generateUniqueId(): String = UUID.randomUUID().toString()

    /**
     * An uploaded file's name as the user's bubble shows it: the first character (the blank the
     * caller puts there) is covered by the attachment icon.
     */
    @JvmStatic
    fun createFileNameSpan(context: Context?, fileName: String): SpannableString {
        val span = SpannableString(fileName)
        if (context != null && fileName.isNotEmpty()) {
            span.setSpan(ImageSpan(context, R.drawable.ic_attach_file), 0, 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return span
    }

    /**
     * RTL lays the text out right to left from the right edge; DEFAULT goes back to the
     * locale's direction.
     */
    @JvmStatic
    fun setTextAlignment(view: View, alignment: LanguageAlignment) {
        if (alignment == LanguageAlignment.RTL) {
            view.textDirection = View.TEXT_DIRECTION_RTL
            view.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
        } else {
            view.textDirection = View.TEXT_DIRECTION_LOCALE
            view.textAlignment = View.TEXT_ALIGNMENT_GRAVITY
        }
    }
}
