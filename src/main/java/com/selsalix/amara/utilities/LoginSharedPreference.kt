package com.selsalix.amara.utilities

import android.content.Context
import android.util.Log

import com.selsalix.amara.Preferences

class LoginSharedPreference<T>(
        key: String,
        clazz: Class<T>
) : GsonSharedPreference<T>(key, clazz) {

    /**
     * This is an overload, not an override. Calls made through a GsonSharedPreference reference
     * skip the log and the subject update.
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
