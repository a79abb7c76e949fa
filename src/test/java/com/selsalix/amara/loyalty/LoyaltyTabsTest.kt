package com.selsalix.amara.loyalty

import com.selsalix.amara.R
import com.selsalix.amara.idleUntil
import com.selsalix.amara.loyalty.fragments.BrowseFragment
import com.selsalix.amara.loyalty.fragments.HistoryFragment
import com.selsalix.amara.loyalty.fragments.MyRewardsFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The section opens as MainActivity.navigateToLoyalty opens it, and each tab shows its fragment. */
@RunWith(RobolectricTestRunner::class)
class LoyaltyTabsTest : LoyaltyTestBase() {

    @Test
    fun eachTabShowsItsFragment() {
        val loyalty = openLoyalty("8900000002")
        val tabs = listOf(R.id.layout_browse to BrowseFragment::class, R.id.layout_my_rewards to MyRewardsFragment::class,
            R.id.layout_history to HistoryFragment::class, R.id.layout_browse to BrowseFragment::class)

        for ((tab, fragment) in tabs) {
            loyalty.findViewById<android.view.View>(tab).performClick()
            idleUntil { loyalty.supportFragmentManager.findFragmentById(R.id.pager).let { fragment.isInstance(it) && it!!.isVisible } }
            // A person waits for the tab's list to load before moving on.
            idleUntil { ShadowDialog.getLatestDialog()?.isShowing != true }
        }
    }
}
