/*
 * Checks the usage history screens: a per-SIM list of monthly totals with a SIM picker, and an
 * older screen that charts one month's daily usage above a list of the other months. Switching the
 * picker or tapping a month reloads from the backend, so each check waits for the new data before
 * reading rows or chart points.
 */
package com.selsalix.amara.more

import android.view.View
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.selsalix.amara.*
import com.selsalix.amara.ui.fragment.*
import lecho.lib.hellocharts.view.LineChartView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsageHistoryTest : BackendTest() {
    /**
     * Reads the amount text of the first n laid-out rows, in list order.
     */
    private fun amounts(list: RecyclerView, n: Int) = list.rows(n).map { it.findViewById<TextView>(R.id.usageAmount).text.toString() }

    @Test
    fun monthsAreListedPerSimAndThePickerSwitchesTheSim() {
        val screen = moreTab().tapMore<NewUsageHistoryFragment>(R.id.more_usage_history)
        val list = screen.findViewById<RecyclerView>(R.id.usageMonthsRecycler)
        val sims = screen.findViewById<Spinner>(R.id.usage_Sim_Spinner)
        // Two entries in the picker means the SIM list has loaded; the months list is read only
        // after that.
        idleUntil { sims.adapter?.count == 2 }
        assertEquals(listOf(gb(5f), gb(8.2f)), amounts(list, 2))
        assertEquals(View.VISIBLE, sims.visibility)

        assertEquals("8900000011", sims.adapter.getItem(1))
        // Choosing the second SIM replaces the months list, which drops to the single month that
        // SIM has.
        sims.setSelection(1)
        idleUntil { list.adapter!!.itemCount == 1 }
        assertEquals(listOf(gb(1.1f)), amounts(list, 1))
    }

    @Test
    fun aSimWithoutChildSimsHidesThePicker() {
        val screen = moreTab("8900000002").tapMore<NewUsageHistoryFragment>(R.id.more_usage_history)
        // Without child SIMs the picker's whole frame is hidden, not just the spinner.
        idleUntil { screen.findViewById<View>(R.id.usage_Sim_SpinnerFrame).visibility == View.GONE }
        assertEquals(0, screen.findViewById<RecyclerView>(R.id.usageMonthsRecycler).adapter!!.itemCount)
    }

    /** Nothing in the app opens the older chart screen; it is pushed into the More tab as its own entries are. */
    @Test
    fun chartShowsTheDailyUsageOfTheChosenMonth() {
        val main = moreTab()
        main.more().showFragment(UsageHistoryFragment())
        val screen = main.top<UsageHistoryFragment>().requireView()
        val chart = screen.findViewById<LineChartView>(R.id.usageChart)
        idleUntil { chart.visibility == View.VISIBLE }
        // single() fails the test if the chart holds more than one line.
        fun points() = chart.lineChartData.lines.single().values.map { it.x to it.y }
        // The three y values add up to 1.5 + 2 + 1.5 = 5, matching the 5 GB total asserted next.
        assertEquals(listOf(1f to 1.5f, 2f to 2f, 3f to 1.5f), points())
        assertEquals(gb(5f), screen.findViewById<TextView>(R.id.usageTotal).text.toString())

        // the list holds the other months; a tap charts that month
        val list = screen.findViewById<RecyclerView>(R.id.usageMonthsRecycler)
        assertEquals(listOf(gb(8.2f)), amounts(list, 1))
        // Taps the only other month, which replaces the chart and the total.
        list.rows()[0].performClick()
        // The new points add up to 4.2 + 4 = 8.2, matching the total checked after.
        idleUntil { points() == listOf(10f to 4.2f, 20f to 4f) }
        assertEquals(gb(8.2f), screen.findViewById<TextView>(R.id.usageTotal).text.toString())
    }
}
