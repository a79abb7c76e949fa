/*
 * Persists one value of type T as a JSON string under a fixed key in the default shared
 * preferences, using the app's shared Gson instance; subclasses override setValue to act after
 * each write.
 */
package com.selsalix.amara.utilities

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.selsalix.amara.api.Api

open class GsonSharedPreference<T>(
    private val key: String,
    private val clazz: Class<T>
) {

    private val gson = Api.gSon

    private fun getSharedPreferences(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    fun getValue(context: Context): T? {
        var result: T? = null
        try {
            // A missing key returns null at once; a stored string that Gson cannot parse is logged
            // and also yields null.
            val json = getSharedPreferences(context).getString(key, null) ?: return null
            result = gson.fromJson<T>(json, clazz)
        } catch (e: Exception) {
            logError(e)
        }

        return result
    }

    open fun setValue(context: Context, value: T?) {
        if (value == null) {
            // Null clears the key rather than storing a JSON null.
            getSharedPreferences(context).edit().remove(key).apply()
        } else {
            getSharedPreferences(context)
                .edit()
                .putString(key, gson.toJson(value))
                .apply()
        }
    }
}
