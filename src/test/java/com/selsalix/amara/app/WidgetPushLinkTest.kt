/*
 * Robolectric tests for the home-screen widget, push tokens and messages, tray notifications, and
 * links that open the app. Most tests first map the local IP to an account in the test backend, so
 * the app starts already logged in. Each test then drives the app through one entry point: the
 * shadowed widget manager, the messaging service built with Robolectric, the splash activity, or
 * MainActivity started with a crafted intent. It then waits with idleUntil for the asynchronous
 * result. The link tests take the intent that one activity started and hand it to the next.
 */
package com.selsalix.amara.app

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.selsalix.amara.AmaraWidget
import com.selsalix.amara.BackendTest
import com.selsalix.amara.FirebaseMessageService
import com.selsalix.amara.R
import com.selsalix.amara.idleUntil
import com.selsalix.amara.startApp
import com.selsalix.amara.ui.activity.MainActivity
import com.selsalix.amara.ui.activity.SplashActivity
import com.selsalix.amara.ui.fragment.NotificationsFragment
import com.selsalix.amara.ui.fragment.PhotoFragment
import com.selsalix.amara.utilities.moneyToString
import com.selsalix.amara.view.FloatingLabelEditText
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WidgetPushLinkTest : BackendTest() {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Robolectric shadow of the widget manager, used to place widgets and read back the views they
     * were given.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(context))

    /**
     * The IP mapping must happen before startApp, so the app opens with 8900000001 as its stored
     * login; the widget and message tests rely on that login.
     */
    private fun loggedIn(): MainActivity {
        backend.mapIp("127.0.0.1", "8900000001", true)
        return startApp()
    }

    @Test
    fun widgetShowsTheBalanceOfTheStoredLogin() {
        loggedIn()
        val id = widgets.createWidget(AmaraWidget::class.java, R.layout.amara_widget)
        // Captured once, before the balance arrives, and clicked below; the rotation step after it
        // then checks a freshly rebuilt view as well.
        val view = widgets.getViewFor(id)
        // The balance bitmap is set only after the widget has the account, so the test waits for a
        // drawable rather than reading it at once.
        idleUntil { widgets.getViewFor(id).findViewById<ImageView>(R.id.balanceAmountImage).drawable != null }

        val shown = (widgets.getViewFor(id).findViewById<ImageView>(R.id.balanceAmountImage).drawable as BitmapDrawable).bitmap
        val widget = AmaraWidget()
        // The expected bitmap is drawn with the widget's own drawText, from the backend balance
        // formatted by moneyToString; sameAs compares pixels, so any change of text, size or
        // format fails here.
        val expected = widget.drawText(backend.account("8900000001").currentBalance.moneyToString(context), widget.getPx(10, context), 8)
        assertTrue(shown.sameAs(expected))
        view.findViewById<View>(R.id.widgetWrapperHome).performClick()
        // nextStartedActivity pops the intent, so the check after rotation sees only the click
        // that follows it.
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
        // the home screen lays the widget out again from the views it was given last
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(id)
        widgets.getViewFor(id).findViewById<View>(R.id.widgetWrapperHome).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }

    @Test
    fun everyPlacedWidgetShowsTheBalance() {
        loggedIn()
        // Two widgets are placed at once; the wait is met only when each id got its balance
        // drawable, so an update that reaches only one of them never satisfies it.
        val ids = widgets.createWidgets(AmaraWidget::class.java, R.layout.amara_widget, 2)
        idleUntil { ids.all { widgets.getViewFor(it).findViewById<ImageView>(R.id.balanceAmountImage).drawable != null } }
    }

    @Test
    fun widgetShowsItsLoggedOutStateAndLoginUpdatesIt() {
        val id = widgets.createWidget(AmaraWidget::class.java, R.layout.amara_widget)
        // Placed before any login, the widget shows its error wrapper at once, with no waiting.
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById<View>(R.id.errorWraper).visibility)

        loggedIn()
        // Logging in afterwards must push a new state to the widget already on the screen, seen as
        // its main wrapper turning visible.
        idleUntil { widgets.getViewFor(id).findViewById<View>(R.id.widgetWrapper).visibility == View.VISIBLE }
    }

    @Test
    fun tokensReachTheBackendFromLoginAndFromTheService() {
        val main = startApp()
        main.findViewById<FloatingLabelEditText>(R.id.loginId).text = "8900000001"
        main.findViewById<FloatingLabelEditText>(R.id.loginPassword).text = "pass1234"
        main.findViewById<View>(R.id.loginButton).performClick()
        // This login goes through the form, not by IP; the wait is met once the backend holds the
        // same token FirebaseMessaging reports.
        idleUntil { backend.account("8900000001").pushToken == FirebaseMessaging.getInstance().token.result }

        // A refresh delivered straight to the service's onNewToken must replace the token stored
        // for the logged-in account.
        Robolectric.buildService(FirebaseMessageService::class.java).create().get().onNewToken("new-token")
        idleUntil { backend.account("8900000001").pushToken == "new-token" }
    }

    @Test
    fun messageShowsANotificationThatOpensIt() {
        loggedIn()
        // Template params as a JSON string: a message text plus an image type and a URL served by
        // the test backend.
        val params = """{"msg":"Your gift arrived","x-media-type":"image","x-media-url":"${backend.url()}img/gift.png"}"""
        Robolectric.buildService(FirebaseMessageService::class.java).create().get()
            .onMessageReceived(RemoteMessage("server", mapOf("actemplateparams" to params), RemoteMessage.Notification("Gift", "Your gift arrived")))

        // single() also asserts that exactly one notification was posted.
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The pending intent's saved intent is what a tap would launch; its navigation_uri extra
        // routes MainActivity to the notification.
        val intent = shadowOf(shown.contentIntent).savedIntent
        assertEquals("notification", intent.getStringExtra("navigation_uri"))
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Because the params name an image, starting Main with that intent must end on the picture
        // screen.
        idleUntil { main.supportFragmentManager.fragments.any { it is PhotoFragment } }
    }

    @Test
    fun messageWithoutATitleStillShowsANotification() {
        // The notification has a null title and the data map is empty; single() fails if nothing,
        // or more than one notification, is posted.
        Robolectric.buildService(FirebaseMessageService::class.java).create().get()
            .onMessageReceived(RemoteMessage("server", emptyMap(), RemoteMessage.Notification(null, "Your bill is ready")))

        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
    }

    /** A tray notification with these params, tapped by a logged-in user: the intent the splash opens Main with. */
    private fun tappedNotification(params: String): Intent {
        backend.mapIp("127.0.0.1", "8900000001", true)
        // The extras a tray tap delivers: the collapse key and the template params.
        val tapped = Intent(context, SplashActivity::class.java).putExtra("collapse_key", "myanmar.ananda.selfcare")
            .putExtra("actemplateparams", params)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, tapped).setup().get()
        // peek leaves the intent in place, so the return below can pop it.
        idleUntil { shadowOf(splash).peekNextStartedActivity() != null }
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun tappedNotificationGoesThroughTheSplashToTheList() {
        val next = tappedNotification("""{"x-media-type":"link"}""")
        // A link-type message routes to the notifications list under More, a path of two segments.
        assertEquals("more/notifications", next.getStringExtra("navigation_uri"))

        // navigate() takes one segment every 200 ms; a test scheduler keeps them apart however slow
        // the test machine is.
        val time = TestScheduler()
        // Every RxJava use of the computation scheduler now goes to the test scheduler, so time
        // moves only when advanced here.
        RxJavaPlugins.setComputationSchedulerHandler { time }
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            // One step per segment of more/notifications: each 200 ms advance releases the next
            // segment's delay, and idling the main looper runs the navigation it posts.
            repeat(2) {
                time.advanceTimeBy(200, TimeUnit.MILLISECONDS)
                ShadowLooper.idleMainLooper()
            }
            // The notifications list is searched among child fragments as well as top-level ones,
            // so it is found wherever it is nested.
            idleUntil { main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments + it }.any { it is NotificationsFragment } }
        } finally {
            // Restores the default schedulers even when the wait fails, so later tests do not run
            // on a frozen scheduler.
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun tappedNotificationWithAPictureGoesThroughTheSplashToThePicture() {
        // For an image-type message the splash must route straight to the photo screen, carrying
        // the message text as its caption.
        val next = tappedNotification("""{"msg":"Your gift arrived","x-media-type":"image","x-media-url":"${backend.url()}img/gift.png"}""")

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // The wait also requires a view, because requireView below throws until the fragment has
        // created one.
        idleUntil { main.supportFragmentManager.fragments.any { it is PhotoFragment && it.view != null } }
        val photo = main.supportFragmentManager.fragments.first { it is PhotoFragment }
        assertEquals("Your gift arrived", photo.requireView().findViewById<TextView>(R.id.photoText).text.toString())
    }

    @Test
    fun topUpLinkOpensTheOnGoDialog() {
        // A view intent with a top-up path, which Main must answer with an AlertDialog.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://selfcare.example/top-up"))
        Robolectric.buildActivity(MainActivity::class.java, link).setup()
        // The dialog may come up after startup work, so the test waits for it before checking that
        // it is showing.
        idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
