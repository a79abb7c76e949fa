package com.selsalix.amara.home

import android.app.AlertDialog
import android.app.Dialog
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.selsalix.amara.BackendTest
import com.selsalix.amara.Config
import com.selsalix.amara.R
import com.selsalix.amara.idleUntil
import com.selsalix.amara.startApp
import com.selsalix.amara.texts
import com.selsalix.amara.ui.activity.MainActivity
import com.selsalix.amara.ui.adapter.ItemDisplayer
import com.selsalix.amara.ui.fragment.HomeFragment
import org.junit.After
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Starts the app (logged in by IP as msisdn, if given) and takes it down afterwards, so its fragments leave the EventBus. */
abstract class HomeTestBase : BackendTest() {
    private val started = mutableListOf<MainActivity>()

    fun start(msisdn: String? = null): MainActivity {
        if (msisdn != null) backend.mapIp("127.0.0.1", msisdn, true)
        Config.subappEndpoint = backend.url() + "subapp"
        return startApp().also { started += it }
    }

    @After
    fun closeApp() = started.forEach {
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(it); callActivityOnStop(it); callActivityOnDestroy(it) }
    }
}

val MainActivity.home get() = supportFragmentManager.fragments.first { it is HomeFragment } as HomeFragment

/** Waits for the Home list's row of a T that satisfies the condition, lays the list out tall and returns the row. */
inline fun <reified T : ItemDisplayer> MainActivity.row(crossinline condition: (View) -> Boolean = { true }): View {
    val list = home.requireView().findViewById<RecyclerView>(R.id.homeRecycler)
    var row: View? = null
    idleUntil {
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20000, MeasureSpec.EXACTLY))
        list.layout(0, 0, list.measuredWidth, list.measuredHeight)
        val index = home.adapter.indexOfFirst { it is T }
        row = list.findViewHolderForAdapterPosition(index)?.itemView?.takeIf(condition)
        row != null
    }
    return row!!
}

fun View.all(): List<View> = if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).all() } else listOf(this)

fun View.click(text: String) = all().first { it is TextView && it.text.toString() == text }.performClick()

/** Waits for a shown dialog that holds a view with the id and satisfies the condition. */
fun dialog(id: Int, condition: (Dialog) -> Boolean = { true }): Dialog {
    val find = { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null && condition(it) } }
    idleUntil { find() != null }
    return find()!!
}

fun Dialog.tap(id: Int) = findViewById<View>(id).performClick().also { idleUntil { true } }

fun Dialog.texts() = texts(window!!.decorView)

/** Waits for a shown platform AlertDialog other than `old`. */
fun alert(old: AlertDialog? = null): AlertDialog {
    idleUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it != old && it.isShowing } }
    return ShadowAlertDialog.getLatestAlertDialog()
}

/** Waits for the fragment of this class shown over the app and returns it. */
inline fun <reified T : Fragment> MainActivity.shown(): T {
    idleUntil { supportFragmentManager.fragments.any { it is T && it.isResumed && it.view != null } }
    return supportFragmentManager.fragments.last { it is T } as T
}
