package com.selsalix.amara.utilities

import android.content.Context
import android.util.Log

import com.selsalix.amara.Preferences

class LoginSharedPreference<T>(
        key: String,
        clazz: Class<T>
) : GsonSharedPreference<T>(key, clazz) {

    /** A call with only the context and the value also logs and publishes. */
    override fun setValue(context: Context, value: T?) = setValue(context, value, true)

    /**
     * Logs whether a value is now stored and publishes it, unless withLoginSubject is false.
     */
    fun setValue(context: Context, value: T?,withLoginSubject : Boolean = true) {
        super.setValue(context, value)

        if(value != null)
            Log.i("Value","true")
        else
            Log.i("Value","false")
        if(withLoginSubject) Preferences.loggedInSubject.onNext(value != null)
    }
}
