/*
 * Checks the More tab's purchase history screen: a list that loads its first page, fetches more
 * when scrolled to its end, and swaps to a no-data view when there is nothing to show. Expected
 * amounts are built with the app's own money formatter, so the asserted strings follow its
 * formatting rather than fixed text.
 */
package com.selsalix.amara.more

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selsalix.amara.*
import com.selsalix.amara.ui.adapter.*
import com.selsalix.amara.ui.fragment.PurchaseHistoryFragment
import com.selsalix.amara.utilities.moneyToString
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PurchaseHistoryTest : BackendTest() {
    /**
     * Formats through the application context, so the expected text uses the same resources and
     * locale as the screen under test.
     */
    private fun money(amount: Double) = amount.moneyToString(RuntimeEnvironment.getApplication())

    /** Title and amount of the purchase rows shown when the list is this tall. */
    private fun RecyclerView.shown(height: Int) = rows(height = height).mapNotNull { row ->
        row.findViewById<TextView?>(R.id.purchaseHistoryTitle)?.let { it.text.toString() to row.findViewById<TextView>(R.id.purchaseHistoryAmount).text.toString() }
    }

    @Test
    fun theNextPageLoadsWhenTheListIsScrolledToItsEnd() {
        val list = moreTab().tapMore<PurchaseHistoryFragment>(R.id.more_purchase_history).findViewById<RecyclerView>(R.id.purchaseRecycler)
        // Counts only purchase entries in the adapter, so any other item types it holds do not
        // inflate the page size.
        fun purchases() = (list.adapter as DelegateAdapter).filterIsInstance<PurchaseHistoryDisplayer>().size
        // The first page arrives asynchronously; nothing can be read before at least one purchase
        // is in the adapter.
        idleUntil { purchases() > 0 }
        assertEquals("Voucher top-up" to "+" + money(3000.0), list.shown(height = 150).first())
        idleUntil { true }
        // Ten purchases before any scroll is the first page on its own.
        assertEquals(10, purchases())

        // Scrolls far past any possible content, so the list is sure to reach its end and ask for
        // the next page.
        list.scrollBy(0, 100_000)
        // Ten from the first page plus two from the second gives twelve.
        idleUntil { purchases() == 12 }
        // At 20_000 pixels tall the list lays out every row, so the last three are the oldest
        // entries; positive amounts carry a leading plus, and the negative one is left in the
        // formatter's own form.
        assertEquals(listOf("Smart 10GB" to money(-5000.0), "Smart 10GB" to "+" + gb(10f), "Welcome top-up" to "+" + money(10000.0)),
            list.shown(height = 20_000).takeLast(3))
    }

    @Test
    fun anEmptyHistoryShowsTheNoDataView() {
        val screen = moreTab("8900000002").tapMore<PurchaseHistoryFragment>(R.id.more_purchase_history)
        // The no-data view is only shown after the empty answer arrives, so the test waits for it
        // before checking the list.
        idleUntil { screen.findViewById<View>(R.id.purchaseHistoryNoData).visibility == View.VISIBLE }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.purchaseRecycler).visibility)
    }
}
