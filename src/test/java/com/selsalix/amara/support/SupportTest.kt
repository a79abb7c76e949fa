/*
 * Robolectric tests cover the Support tab: the contact options whose app links come from help
 * details, their store-page fallbacks, the FAQ, the about-company page and the tickets list.
 * openSupport and tap are top-level so that ChatBotTest can use them too. openSupport starts the
 * app on the Support tab and waits for the options, and tap searches a view tree for a clickable
 * view showing a text. Contact tests install packages in the shadow package manager and read the
 * intent each option starts.
 */
package com.selsalix.amara.support

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.selsalix.amara.BackendTest
import com.selsalix.amara.R
import com.selsalix.amara.idleUntil
import com.selsalix.amara.startApp
import com.selsalix.amara.texts
import com.selsalix.amara.ui.activity.MainActivity
import com.selsalix.amara.ui.fragment.SupportFragment
import com.selsalix.amara.ui.fragment.TicketsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Opens the Support tab from the app's start and waits for the contact options from help/details. */
fun openSupport(): MainActivity {
    val main = startApp()
    // Tab index 3 is Support.
    main.findViewById<TabLayout>(R.id.mainBottomNavigation).getTabAt(3)!!.select()
    // The options recycler may not exist yet, so a missing view counts as 0 children and the wait
    // goes on.
    idleUntil { (main.findViewById<RecyclerView?>(R.id.otherOptionsRecycler)?.childCount ?: 0) > 0 }
    return main
}

/** Taps the first visible view under root that is [clickable] and shows [text]. */
fun tap(root: View, text: String, clickable: (View) -> Boolean = View::isClickable) {
    // A view is checked before its children, so a clickable container whose texts include [text]
    // wins over the text view inside it. Children are searched in order and the first hit is kept.
    fun find(v: View): View? = when {
        clickable(v) && text in texts(v) -> v
        v is android.view.ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
        else -> null
    }
    idleUntil { find(root) != null }
    // The match found during the wait is not kept, so the tree is searched once more for the
    // click.
    find(root)!!.performClick()
    idleUntil { true }
}

@RunWith(RobolectricTestRunner::class)
class SupportTest : BackendTest() {

    private fun MainActivity.install(vararg packages: String) = packages.forEach {
        // Both the PackageInfo and its ApplicationInfo carry the package name.
        shadowOf(packageManager).installPackage(PackageInfo().apply {
            packageName = it
            applicationInfo = ApplicationInfo().apply { packageName = it }
        })
    }

    private fun MainActivity.tapOption(textRes: Int): Intent {
        tap(findViewById(R.id.otherOptionsRecycler), getString(textRes))
        // Takes the intent the tap started off Robolectric's queue, so each call reads its own
        // option's intent.
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun contactButtonsOpenTheAppsWithTheIdsFromHelpDetails() {
        val main = openSupport()
        // With all three apps installed, each option opens its app with the ids from help details.
        main.install("com.facebook.orca", "com.viber.voip", "com.whatsapp")

        val messenger = main.tapOption(R.string.support_facebookMessenger)
        assertEquals(Intent.ACTION_VIEW, messenger.action)
        assertEquals("fb-messenger://user/100000000000001", messenger.dataString)
        assertEquals("viber://pa?chatURI=stubsupport&text=Hello", main.tapOption(R.string.support_viber).dataString)
        assertEquals("https://wa.me/message/STUBSUPPORT", main.tapOption(R.string.support_whatsApp).dataString)
        val call = main.tapOption(R.string.support_callUs)
        // Call us opens the dialer with the number rather than placing a call.
        assertEquals(Intent.ACTION_DIAL, call.action)
        assertEquals("tel:0940000100", call.dataString)
    }

    @Test
    fun withoutTheAppItsStorePageOpens() {
        val main = openSupport()
        main.install("com.viber.voip")

        // Messenger and WhatsApp are missing here, so they open their Play Store pages over http.
        // Viber is installed and keeps its viber link.
        assertEquals("http://play.google.com/store/apps/details?id=com.facebook.orca",
            main.tapOption(R.string.support_facebookMessenger).dataString)
        assertEquals("http://play.google.com/store/apps/details?id=com.whatsapp",
            main.tapOption(R.string.support_whatsApp).dataString)
        assertTrue(main.tapOption(R.string.support_viber).dataString!!.startsWith("viber://"))
    }

    @Test
    fun faqItemsOpenAndClose() {
        val main = openSupport()
        main.findViewById<View>(R.id.supportFaq).performClick()
        // The wait needs both the recycler and its first question on screen.
        idleUntil { main.findViewById<View?>(R.id.faqRecycler)?.let { "How do I top up?" in texts(it) } == true }
        val list = main.findViewById<View>(R.id.faqRecycler)
        assertEquals(listOf("How do I top up?", "How do I gift data?"), texts(list))

        // Tapping a question expands its answer and leaves the other question collapsed.
        tap(list, "How do I gift data?")
        assertTrue("Add a friend under More, then send part of your data." in texts(list))
        assertFalse("Use a voucher, a card or a mobile wallet on the Top-up tab." in texts(list))

        // A second tap collapses it again, back to the two questions.
        tap(list, "How do I gift data?")
        assertEquals(listOf("How do I top up?", "How do I gift data?"), texts(list))
    }

    @Test
    fun aboutCompanyShowsTheCompanyTextAsAPage() {
        val main = openSupport()
        main.findViewById<View>(R.id.aboutCompany).performClick()
        // The page comes through loadDataWithBaseURL, so the wait is on the WebView's recorded
        // call.
        idleUntil { main.findViewById<WebView?>(R.id.aboutCompanyWebview)?.let { shadowOf(it).lastLoadDataWithBaseURL } != null }

        val page = shadowOf(main.findViewById<WebView>(R.id.aboutCompanyWebview)).lastLoadDataWithBaseURL
        assertEquals("<html><body><p>A mobile operator stand-in. Serving subscribers since today.</p></body></html>", page.data)
        assertEquals("text/html", page.mimeType)
    }

    /** Nothing on screen calls it; SupportFragment hands navigateToTickets to its options card. */
    private fun openTickets(msisdn: String): View {
        // Maps the local address to [msisdn] as logged in, so the tickets are that account's.
        backend.mapIp("127.0.0.1", msisdn, true)
        val main = openSupport()
        val support = main.supportFragmentManager.fragments.single { it is SupportFragment } as SupportFragment
        support.navigateToTickets()
        // TicketsFragment opens as a child of SupportFragment, so the wait looks in its child
        // fragment manager for a resumed one.
        idleUntil { support.childFragmentManager.fragments.any { it is TicketsFragment && it.isResumed } }
        return main.findViewById(R.id.ticketsSwipeRefresh)
    }

    @Test
    fun ticketsListTheAccountsTicketsWithTheirStatus() {
        val screen = openTickets("8900000001")
        idleUntil { "Ticket no. T-1001" in texts(screen) }

        val shown = texts(screen)
        // Each ticket shows its number, status, category and subject.
        assertTrue(shown.containsAll(listOf("Ticket no. T-1001", "Resolved", "Billing", "Top-up not shown",
            "Ticket no. T-1002", "Open", "Network", "Slow data at night")))
    }

    @Test
    fun noTicketsShowsTheEmptyMessage() {
        // Account 8900000002 has no tickets. The parent of the swipe-refresh view holds both the
        // empty message and the list.
        val screen = openTickets("8900000002").parent as View
        idleUntil { screen.findViewById<View>(R.id.ticketsNoData).visibility == View.VISIBLE }

        // The list is gone while the empty message shows.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.ticketsRecyclerView).visibility)
        assertTrue("You have no support tickets." in texts(screen))
    }
}
