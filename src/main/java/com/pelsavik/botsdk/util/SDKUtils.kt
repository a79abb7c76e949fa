package com.pelsavik.botsdk.util

import android.content.Context
import android.text.SpannableString
import com.google.gson.Gson

/**
 * Helpers for reading bot messages and restoring the chat history.
 */
object SDKUtils {

    /**
     * Reads a generic bot message as one of the typed models by writing it to JSON and reading it
     * back. A shape that does not fit throws JsonSyntaxException.
     */
    fun <T> getJson(obj: Any?, cls: Class<T>): T {
        val gson = Gson()
        return gson.fromJson(gson.toJson(obj), cls)
    }

    /**
     * Rebuilds the file-name span of a stored upload message from its plain text.
     */
    fun getSpannable(context: Context, text: String): SpannableString =
        FontUtils.createFileNameSpan(context, text)
}
