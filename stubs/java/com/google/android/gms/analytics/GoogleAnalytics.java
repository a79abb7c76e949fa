// Stand-in for Google Analytics (play-services-analytics): its implementation artifact is not served
// here, and analytics is a remote service. It hands out trackers that keep the hits they are sent.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
