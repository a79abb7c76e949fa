package com.selsalix.amara.utilities

import android.content.Context

import com.selsalix.amara.Preferences

class LoginBodySharedPreference<T>(
        key: String,
        clazz: Class<T>
) : GsonSharedPreference<T>(key, clazz) {

    /** A call with only the context and the value also publishes. */
    override fun setValue(context: Context, value: T?) = setValue(context, value, true)

    /**
     * Also publishes whether a value is now stored, unless withLoginSubject is false.
     */
    fun setValue(context: Context, value: T?,withLoginSubject : Boolean = true) {
        super.setValue(context, value)
        if(withLoginSubject) Preferences.loggedInSubject.onNext(value != null)
    }
}
