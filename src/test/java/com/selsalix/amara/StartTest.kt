/*
 * Robolectric tests that launch the app through SplashActivity against the backend server started
 * by BackendTest, then check where startup lands: the stored msisdn and login after an IP lookup,
 * the login card on Home when logged out, and the fragment each bottom tab opens. The top-level
 * helpers are used by other tests too: startApp drives the splash into a MainActivity, texts
 * collects what is visible, and capture writes a PNG of the window.
 */
package com.selsalix.amara

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.selsalix.amara.ui.activity.MainActivity
import com.selsalix.amara.ui.activity.SplashActivity
import com.selsalix.amara.ui.fragment.HomeFragment
import com.selsalix.amara.ui.fragment.MoreFragment
import com.selsalix.amara.ui.fragment.ShopFragment
import com.selsalix.amara.ui.fragment.SupportFragment
import com.selsalix.amara.ui.fragment.TopupFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Starts the app from its launcher activity; one of these is the README's start. */
@RunWith(RobolectricTestRunner::class)
class StartTest : BackendTest() {

    @Test
    fun splashLogsInByIpAndStoresTheMsisdn() {
        backend.mapIp("127.0.0.1", "8900000001", true)

        val main = startApp()

        assertEquals("8900000001", Preferences.getMsisdn(main))
        // The stored authorization must be the token the backend issued to that account.
        assertEquals(backend.account("8900000001").token, Preferences.loginPref.getValue(main)!!.authorization)
        // single fails unless exactly one fragment is visible.
        assertTrue(main.supportFragmentManager.fragments.single { it.isVisible } is HomeFragment)
    }

    /** The README's start: logged out, Home shows the login card. */
    @Test
    fun startLoggedOutShowsTheLoginCard() {
        // No IP is mapped here, so startup stays logged out.
        val main = startApp()

        assertTrue(main.supportFragmentManager.fragments.single { it.isVisible } is HomeFragment)
        val screen = texts(main.window.decorView)
        // Printed only for reading the test output.
        println("Screen texts:\n" + screen.joinToString("\n"))
        // The target folder must already exist, or outputStream throws.
        capture(main, File("target/start.png"))
        assertTrue(main.getString(R.string.login_button) in screen)
    }

    @Test
    fun eachBottomTabOpensItsFragment() {
        backend.mapIp("127.0.0.1", "8900000001", true)
        val main = startApp()
        val tabs = main.findViewById<TabLayout>(R.id.mainBottomNavigation)
        // The order must match the tab positions, since the index selects the tab.
        val expected = listOf(HomeFragment::class, TopupFragment::class, ShopFragment::class, SupportFragment::class, MoreFragment::class)

        expected.forEachIndexed { index, fragment ->
            tabs.getTabAt(index)!!.select()
            // Waits instead of asserting at once, because fragment transactions finish on the main
            // looper.
            idleUntil { main.supportFragmentManager.fragments.any { it.isVisible && fragment.isInstance(it) } }
        }
    }
}

/** Runs SplashActivity as the launcher does and returns the MainActivity that it opens. */
fun startApp(): MainActivity {
    // ACTION_MAIN matches the launcher's intent; setup runs the activity through create, start and
    // resume.
    val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
    // The splash starts MainActivity later, so the looper runs until an intent is queued.
    idleUntil { shadowOf(splash).peekNextStartedActivity() != null }
    // nextStartedActivity takes the intent that peek only looked at.
    val intent = shadowOf(splash).nextStartedActivity
    assertEquals(MainActivity::class.java.name, intent.component!!.className)
    // Robolectric records started activities rather than launching them, so MainActivity is built
    // by hand from that intent.
    val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    // Returns once a fragment is visible, so callers can read the screen at once.
    idleUntil { main.supportFragmentManager.fragments.any { it.isVisible } }
    return main
}

/**
 * Collects the non-blank text of every visible TextView, depth first; a hidden group hides its
 * whole subtree. For example, a visible button reading Login beside a gone label gives [Login].
 */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

fun capture(activity: Activity, file: File) {
    val root = activity.window.decorView
    // coerceAtLeast(1) keeps createBitmap from throwing when the window has zero size.
    val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    // PNG is lossless, so the quality of 100 has no effect; use closes the stream.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
