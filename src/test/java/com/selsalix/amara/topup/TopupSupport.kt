package com.selsalix.amara.topup

import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.material.tabs.TabLayout
import com.selsalix.amara.BackendTest
import com.selsalix.amara.R
import com.selsalix.amara.idleUntil
import com.selsalix.amara.startApp
import com.selsalix.amara.ui.activity.MainActivity
import com.selsalix.amara.ui.fragment.TopupFragment
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * The device's fused location: Play services is absent under Robolectric, so the last location
 * comes from the framework LocationManager, whose Robolectric shadow stands in for the device.
 */
@Implements(FusedLocationProviderClient::class)
class ShadowFusedLocationProviderClient {
    @Implementation
    fun getLastLocation(): Task<Location?> {
        val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        return Tasks.forResult(manager.allProviders.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })
    }
}

/**
 * Robolectric's WebView loads nothing; this one does what a browser engine does with postUrl: it
 * posts the form, follows the redirects and tells the page's WebViewClient where it ended.
 */
@Implements(WebView::class)
class ShadowPostingWebView : ShadowWebView() {
    @RealObject
    lateinit var view: WebView

    @Implementation
    fun postUrl(url: String, postData: ByteArray) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.outputStream.use { it.write(postData) }
        connection.inputStream.use { it.readBytes() }
        Handler(Looper.getMainLooper()).post { webViewClient.onPageFinished(view, connection.url.toString()) }
    }
}

/** The device reports a fix at this place. */
fun deviceAt(lat: Double, long: Double) {
    val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
    shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = long; time = System.currentTimeMillis()
    })
}

/** Starts the app logged in by IP as msisdn and opens the Top-up tab. */
fun BackendTest.openTopup(msisdn: String = "8900000001"): MainActivity {
    backend.mapIp("127.0.0.1", msisdn, true)
    val main = startApp()
    main.findViewById<TabLayout>(R.id.mainBottomNavigation).getTabAt(1)!!.select()
    idleUntil { main.top<TopupFragment>() != null }
    return main
}

/** Runs the main looper, letting its clock move, until the condition holds. */
fun settle(condition: () -> Boolean) = idleUntil {
    ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
    condition()
}

inline fun <reified T : Fragment> MainActivity.top(): T? =
    supportFragmentManager.fragments.lastOrNull { it is T && it.isVisible } as T?

fun View.all(): List<View> =
    if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).all() } else listOf(this)

/** What is on screen: the activity's window and the dialog in front of it. */
fun MainActivity.screen(): List<View> =
    listOfNotNull(window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
        .flatMap { it.all() }.filter { it.isShown }

fun MainActivity.shows(text: String) = screen().any { it is TextView && it.text.toString() == text }

/** Taps the front-most view showing the text: the click reaches the nearest view with a listener. */
fun MainActivity.tap(text: String) {
    settle { shows(text) }
    var view: View = screen().last { it is TextView && it.text.toString() == text }
    while (!view.hasOnClickListeners()) view = view.parent as View
    view.performClick()
    ShadowLooper.idleMainLooper()
}

fun MainActivity.tap(id: Int) {
    settle { screen().any { it.id == id } }
    screen().last { it.id == id }.performClick()
    ShadowLooper.idleMainLooper()
}
