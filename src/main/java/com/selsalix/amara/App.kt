package com.selsalix.amara

import android.app.Application

import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.patloew.rxlocation.RxLocation

import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.Locale

/**
 * The application: holds what screens share. languageSubject carries a newly chosen locale to the
 * screens that must redraw in it.
 */
class App : Application() {
    val languageSubject: Subject<Locale> = PublishSubject.create()
    val rxLocation: RxLocation by lazy { RxLocation(this) }
    val tracker: Tracker by lazy { GoogleAnalytics.getInstance(this).newTracker(Config.analyticsTrackingId) }
}
