package com.selsalix.amara.loyalty.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley RequestQueue per application context for the loyalty section. It is built on the
 * application context so it does not hold on to an activity.
 */
public class VolleySingleton {
    private static VolleySingleton instance;
    private final Context appContext;
    private final RequestQueue requestQueue;

    private VolleySingleton(Context appContext) {
        this.appContext = appContext;
        requestQueue = Volley.newRequestQueue(appContext);
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            // A new application (a new process, or a new test) gets its own queue.
            if (instance != null) {
                instance.requestQueue.stop();
            }
            instance = new VolleySingleton(appContext);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
