/*
 * Stand-in for the RxPermissions library's RxPermissions (com.tbruyelle.rxpermissions2), which no
 * registry here serves. Only what the app calls: the constructor and request(...). It asks no one:
 * on subscription it emits true when every requested permission is already granted to the app
 * (ContextCompat.checkSelfPermission), else false, and completes.
 */
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import io.reactivex.Observable;

public class RxPermissions {
    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.fromCallable(() -> {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        });
    }
}
