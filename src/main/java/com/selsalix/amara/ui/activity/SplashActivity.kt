/*
 * Shows the splash layout while startup work runs, then opens MainActivity. In onCreate, push
 * extras with the matching collapse_key are turned into a "navigation_uri" extra, plus the
 * notification as JSON when one can be built. In onResume four Completables run together: a
 * 3-second minimum timer, an automatic login when no login is stored, a one-off MapView creation
 * and a fetch of the msisdn and new-user flag. When all four complete, or as soon as any one
 * fails, the tutorial is marked as seen and MainActivity starts with this intent's data and
 * extras.
 */
package com.selsalix.amara.ui.activity

import android.content.Intent
import android.os.Bundle
import com.google.android.gms.maps.MapView
import com.selsalix.amara.Preferences
import com.selsalix.amara.R
import com.selsalix.amara.api.Api
import com.selsalix.amara.model.IpAddressBody
import com.selsalix.amara.model.LoginResponse
import com.selsalix.amara.model.Notification
import com.selsalix.amara.utilities.getIPAddress
import com.selsalix.amara.utilities.tryBuildAppNotification
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Observable
import io.reactivex.rxkotlin.addTo
import java.util.concurrent.TimeUnit

class SplashActivity : EmptyNavigationActivity() {
    override val requiresNetworkConnectivity: Boolean = true

    /**
     * Minimum splash time in seconds, used by the timer in onResume.
     */
    private val delay: Long = 3
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val bundle: Bundle? = intent.extras
        if (bundle != null) {
            val from = bundle.getString("collapse_key", null)
            if (from != null && from == "myanmar.ananda.selfcare") {
                val notification = intent.extras!!.tryBuildAppNotification()
                // The pair's first value is the notification source and the second is the parsed
                // notification, which may be null.
                if (null !== notification.second) {
                    intent.putExtra("navigation_uri", "notification")
                    intent.putExtra("notification_source", notification.first.name)
                    val asJsonString = Api.gSon.toJson(notification.second)
                    // putExtra returns the intent itself, which is never null, so onCreate returns
                    // here whenever a notification was built; the fallback below runs only when it
                    // was not.
                    if(intent.putExtra("notification", asJsonString) != null) {
                        return
                    }
                }
                // Without a parsed notification, the source alone picks the list screen to open.
                if (notification.first == Notification.Source.NOTIFICATION) {
                    intent.putExtra("navigation_uri", "more/notifications")
                } else {
                    intent.putExtra("navigation_uri", "more/promotion")
                }
            }
        }
    }
    override fun onResume() {
        super.onResume()

        // Completes after 3 seconds and emits nothing, so the merge cannot finish before the
        // splash has shown for that long.
        val timerObservable = Observable.just(true).delay(delay, TimeUnit.SECONDS).ignoreElements()


        val loginRequest: Completable
        // Logs in automatically only when no login is stored; the response is saved so later
        // launches skip this request.
        if (Preferences.loginPref.getValue(this) == null) {
            loginRequest = appService
                .loginAutomatic(
                    IpAddressBody(
                        getIPAddress(true)
                    )
                )
                .doOnNext { value: LoginResponse -> Preferences.loginPref.setValue(this, value, true) }
                .ignoreElements()
        } else {
            // A login is already stored, so this completes at once.
            loginRequest = Observable.just(true).ignoreElements()
        }


        // Creates and destroys a MapView once so the Maps SDK is initialised
        val mapViewLoader = Completable.create { emitter: CompletableEmitter ->

            val mapView = MapView(this@SplashActivity)
            // Running a MapView through create, start and destroy once initialises the Maps SDK
            // before MainActivity needs it.
            mapView.onCreate(null)
            mapView.onStart()
            mapView.onDestroy()
            emitter.onComplete()
        }

        // Saves the msisdn and new-user flag returned for this device's IP address.
        val msisdnObservable: Completable =
            appService.getMsisdn(IpAddressBody(getIPAddress(true)))
                .doOnNext {
                    Preferences.setMsisdn(this, it.msisdn)
                    Preferences.setNewUser(this, it.isNewUser)
                }
                .ignoreElements()

        // mergeArray subscribes to all four at once; an error in any one ends the merge early. For
        // example, a login failure after 1 second opens MainActivity at 1 second instead of 3.
        Completable.mergeArray(
            timerObservable,
            loginRequest,
            mapViewLoader,
            msisdnObservable
        )
            .subscribe({ checkShowTutorial() }, {
                it.printStackTrace()
                checkShowTutorial()
            })
            .addTo(disposable)
    }

    /**
     * Always goes straight to MainActivity; no tutorial screen is shown from here.
     */
    private fun checkShowTutorial() {
        loadMainActivity()
    }

    private fun loadMainActivity() {
        Preferences.setTutorialSeen(this, true)
        val intensity = Intent(this, MainActivity::class.java)
        // Passing on the data and all extras includes the "navigation_uri" and notification JSON
        // set in onCreate.
        intensity.data = intent.data
        intensity.putExtras(intent)
        startActivity(intensity)
        // Finishing removes the splash from the back stack, so back from MainActivity does not
        // return here.
        finish()
    }
}
