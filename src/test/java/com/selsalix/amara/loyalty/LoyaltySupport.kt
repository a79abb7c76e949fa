package com.selsalix.amara.loyalty

import android.app.Activity
import android.view.View
import com.selsalix.amara.BackendTest
import com.selsalix.amara.Config
import com.selsalix.amara.R
import com.selsalix.amara.idleUntil
import com.selsalix.amara.loyalty.utils.AppConst
import com.selsalix.amara.startApp
import com.selsalix.amara.texts
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.reward.RewardServer

/**
 * One reward API stand-in per Robolectric sandbox. The sandbox keeps its loaded classes from test to
 * test, and AppConst.BASE_URL reads Config.rewardApiEndpoint once, when AppConst loads; so the
 * endpoint is set once, before the first loyalty request, and the server lives as long as the JVM.
 * Tests therefore compare the server's state before and after, and share no user whose state
 * another test changes in a way it reads.
 */
object Rewards {
    val server: RewardServer by lazy {
        RewardServer.start(0).also {
            Config.rewardApiEndpoint = it.url()
            Runtime.getRuntime().addShutdownHook(Thread(it::stop))
        }
    }
}

abstract class LoyaltyTestBase : BackendTest() {
    val rewards: RewardServer get() = Rewards.server

    /** Starts the app logged in by IP as [msisdn] and opens the section as MainActivity.navigateToLoyalty does. */
    fun openLoyalty(msisdn: String): LoyaltyActivity {
        rewards
        backend.mapIp("127.0.0.1", msisdn, true)
        val main = startApp()
        main.navigateToLoyalty()
        return next(main)
    }
}

/** Starts the activity that [from] started last, with its intent. */
inline fun <reified T : Activity> next(from: Activity): T {
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(T::class.java.name, intent.component!!.className)
    if (T::class == LoyaltyActivity::class) assertEquals(Rewards.server.url(), AppConst.BASE_URL)
    return Robolectric.buildActivity(T::class.java, intent).setup().get()
}

/** Waits until the points header and the shown tab are there. */
fun LoyaltyActivity.awaitHeader(): LoyaltyActivity = apply {
    idleUntil { findViewById<android.widget.TextView>(R.id.textView14).text.isNotEmpty() && pagerView().isShown }
}

/** The view of the tab shown in R.id.pager. */
fun LoyaltyActivity.pagerView(): View = supportFragmentManager.findFragmentById(R.id.pager)?.view ?: window.decorView

fun Activity.screen(): List<String> = texts(window.decorView)

/** This view and all below it. */
fun View.all(): Sequence<View> = sequenceOf(this) +
    if (this is android.view.ViewGroup) (0 until childCount).asSequence().flatMap { getChildAt(it).all() } else emptySequence()

/** The first shown view whose text is [text], below this one. */
fun View.withText(text: String): View? = all().firstOrNull { it is android.widget.TextView && it.text.toString() == text && it.isShown }

/** The clickable view that holds [view] (or the view itself). */
fun clickable(view: View): View = if (view.hasOnClickListeners()) view else clickable(view.parent as View)
