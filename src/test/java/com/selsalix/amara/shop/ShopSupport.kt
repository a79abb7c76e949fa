package com.selsalix.amara.shop

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.material.tabs.TabLayout
import com.selsalix.amara.BackendTest
import com.selsalix.amara.R
import com.selsalix.amara.idleUntil
import com.selsalix.amara.startApp
import com.selsalix.amara.ui.activity.MainActivity
import org.junit.After
import org.robolectric.shadows.ShadowDialog

/** Starts the app for the shop tests and takes it down afterwards, so its fragments leave the EventBus. */
abstract class ShopTestBase : BackendTest() {
    private val started = mutableListOf<MainActivity>()

    fun start(msisdn: String? = null): MainActivity {
        if (msisdn != null) backend.mapIp("127.0.0.1", msisdn, true)
        return startApp().also { started += it }
    }

    @After
    fun closeApp() = started.forEach {
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(it); callActivityOnStop(it); callActivityOnDestroy(it) }
    }
}

fun View.all(): List<View> = if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).all() } else listOf(this)

fun View.shownText(text: String) = all().filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text }

/** Waits until a shown view of the window (or dialog) has this text. */
fun Activity.text(text: String): TextView = window.decorView.waitText(text)
fun View.waitText(text: String): TextView {
    repeat(20) {
        idleUntil { shownText(text) != null }
        shownText(text)?.let { return it } // a list rebuilt in the last idle may have taken it away again
    }
    error("\"$text\" not shown")
}

/** The dialog shown last, once it shows this text. */
fun dialogWith(text: String): Dialog {
    idleUntil { ShadowDialog.getLatestDialog()?.window?.decorView?.shownText(text) != null }
    return ShadowDialog.getLatestDialog()
}

/** This view or the nearest parent with this id. */
fun View.up(id: Int): View = if (this.id == id) this else (parent as View).up(id)

fun Activity.shown(id: Int): List<View> = window.decorView.all().filter { it.id == id && it.isShown }

fun Activity.texts(): List<String> =
    window.decorView.all().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

fun FragmentManager.everyFragment(): List<Fragment> = fragments.flatMap { listOf(it) + it.childFragmentManager.everyFragment() }

/** Waits for the resumed fragment of this class. */
inline fun <reified T : Fragment> MainActivity.fragment(): T {
    idleUntil { supportFragmentManager.everyFragment().any { it is T && it.isResumed } }
    return supportFragmentManager.everyFragment().last { it is T && it.isResumed } as T
}

fun MainActivity.selectTab(index: Int) {
    findViewById<TabLayout>(R.id.mainBottomNavigation).getTabAt(index)!!.select()
}
