/*
 * Stand-in for the crash reporting library's FirebaseCrashlytics (com.google.firebase.crashlytics),
 * which no registry here serves. Only what the app calls: getInstance(), log(String) and
 * recordException(Throwable). With no reporting server here, both go to the device log under the
 * tag "Crashlytics".
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "non-fatal", throwable);
    }
}
