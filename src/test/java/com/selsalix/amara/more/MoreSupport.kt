package com.selsalix.amara.more

import android.app.Dialog
import android.view.View
import android.view.View.MeasureSpec
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.selsalix.amara.BackendTest
import com.selsalix.amara.R
import com.selsalix.amara.idleUntil
import com.selsalix.amara.startApp
import com.selsalix.amara.texts
import com.selsalix.amara.ui.activity.MainActivity
import com.selsalix.amara.ui.fragment.MoreFragment
import com.selsalix.amara.utilities.dataToStringFromGB
import com.selsalix.amara.view.FloatingLabelEditText
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Starts the app logged in by IP as msisdn and selects the More tab. */
fun BackendTest.moreTab(msisdn: String = "8900000001"): MainActivity {
    backend.mapIp("127.0.0.1", msisdn, true)
    val main = startApp()
    main.findViewById<TabLayout>(R.id.mainBottomNavigation).getTabAt(4)!!.select()
    idleUntil { main.supportFragmentManager.fragments.any { it is MoreFragment && it.isVisible } }
    return main
}

fun MainActivity.more() = supportFragmentManager.fragments.first { it is MoreFragment } as MoreFragment

/** Taps an entry of the More tab and returns the view of the screen that it opens. */
inline fun <reified T : Fragment> MainActivity.tapMore(item: Int): View {
    more().requireView().findViewById<View>(item).performClick()
    return top<T>().requireView()
}

/** Waits until the More tab's top screen is a T with its view, and returns it. */
inline fun <reified T : Fragment> MainActivity.top(): T {
    idleUntil { (more().childFragmentManager.fragments.lastOrNull() as? T)?.view != null }
    return more().childFragmentManager.fragments.last() as T
}

/** Lays the list out (by default tall enough for every row) once it holds at least n rows; returns the shown rows. */
fun RecyclerView.rows(n: Int = 1, height: Int = 20000): List<View> {
    idleUntil { (adapter?.itemCount ?: 0) >= n }
    measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST))
    layout(0, 0, measuredWidth, measuredHeight)
    return (0 until childCount).map(::getChildAt)
}

fun List<View>.withText(text: String) = first { text in texts(it) }

fun View.type(id: Int, text: String) = findViewById<FloatingLabelEditText>(id).setText(text)
fun View.click(id: Int) = findViewById<View>(id).performClick()
fun View.error(id: Int) = findViewById<FloatingLabelEditText>(id).error?.toString()
val Dialog.view: View get() = window!!.decorView

fun gb(amount: Float) = amount.dataToStringFromGB(RuntimeEnvironment.getApplication())

/** Like idleUntil, but lets the looper clock run on, for work that is delayed (the image loader's batches). */
fun idleUntilWithClock(condition: () -> Boolean) = idleUntil { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); condition() }

/** Waits for a shown dialog that is not `old` and holds a view with the id. */
fun dialogWith(id: Int, old: Dialog? = null): Dialog {
    idleUntil { ShadowDialog.getLatestDialog().let { it != old && it?.isShowing == true && it.findViewById<View>(id) != null } }
    return ShadowDialog.getLatestDialog()
}
