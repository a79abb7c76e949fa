/*
 * Drives the loyalty screens through Robolectric on a large screen and checks both what they show
 * and what the rewards object records afterwards. Each test opens the section as a customer
 * number, through openLoyalty or the login form, and waits with idleUntil for asynchronous loads.
 * It then taps rows, cards and dialog buttons and follows each started activity with next.
 * Balances, purchase ids, purchase statuses and cashier PINs are read from rewards before and
 * after each action, so the screens can be compared with the recorded result. Customer 8900000002
 * holds 120 points and cannot afford the rewards tried, while 8900000001 can buy and redeem.
 */
package com.selsalix.amara.loyalty

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selsalix.amara.Preferences
import com.selsalix.amara.R
import com.selsalix.amara.idleUntil
import com.selsalix.amara.startApp
import com.selsalix.amara.texts
import com.selsalix.amara.ui.fragment.LoginFragment
import com.selsalix.amara.utilities.LoginTutorial
import com.selsalix.amara.view.FloatingLabelEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate

/** The loyalty section against the reward API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1100dp-h1600dp")
class LoyaltyTest : LoyaltyTestBase() {

    /**
     * Returns the last dialog Robolectric recorded, which can still be an older one if the
     * expected dialog has not appeared yet; callers wait before reading it.
     */
    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()
    /**
     * Reads the message of the most recent AlertDialog, so it is only called after an action that
     * shows an alert.
     */
    private fun alertMessage(): String = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    /** Waits for a row or card with [text] and taps it. */
    private fun tap(root: () -> View, text: String) {
        // root is a function, so the view tree is looked up again on every poll and a list that is
        // filled later is still found.
        idleUntil { root().withText(text) != null }
        // The match is found again because the view from the wait is not kept, and it is passed
        // through clickable before the click.
        clickable(root().withText(text)!!).performClick()
        // The condition is already true, so this only idles and leaves the result of the click,
        // such as a started activity or a dialog, for the caller to read.
        idleUntil(1000) { true }
    }

    /** Opens the bought reward [id] from the My Rewards tab. */
    private fun openMyReward(loyalty: LoyaltyActivity, user: String, id: Int): RedeemDealActivity {
        // Selecting the My Rewards tab loads the purchase list into the pager.
        loyalty.findViewById<View>(R.id.layout_my_rewards).performClick()
        // Elvis binds tighter than the comparison, so a pager with no list yet counts as zero rows
        // and the wait goes on.
        idleUntil { loyalty.pagerView().findViewById<ListView>(R.id.listview_my_reward)?.childCount ?: 0 > 0 }
        // The row is chosen by the position of id in purchaseIds, so this relies on the list
        // showing purchases in that order; with id second among three, row 1 is clicked.
        loyalty.pagerView().findViewById<ListView>(R.id.listview_my_reward).getChildAt(rewards.purchaseIds(user).indexOf(id)).performClick()
        // The clicked row starts the deal page, which next returns typed as this method's return
        // type.
        return next(loyalty)
    }

    @Test
    fun loginForLoyaltyOpensThePointsAndTheExpiryLine() {
        // Reading rewards before startApp runs its getter before the app starts; the value itself
        // is not used.
        rewards
        val main = startApp()
        // The loyalty tutorial is passed so that a successful login continues into the loyalty
        // section, which the wait below expects.
        main.navigateToLogin(R.string.login_button, LoginTutorial.LOYALTY)
        // The login fragment is added asynchronously, so its view is awaited before the fields are
        // filled.
        idleUntil { main.supportFragmentManager.fragments.any { it is LoginFragment && it.view != null } }
        val form = main.supportFragmentManager.fragments.first { it is LoginFragment }.requireView()
        form.findViewById<FloatingLabelEditText>(R.id.loginId).text = "8900000002"
        form.findViewById<FloatingLabelEditText>(R.id.loginPassword).text = "pass5678"
        form.findViewById<View>(R.id.loginButton).performClick()
        // peek leaves the intent in place so next can take it on the following line.
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }

        val loyalty = next<LoyaltyActivity>(main).awaitHeader()

        // Tier name and balance come from the account of 8900000002, which holds 120 points.
        assertEquals("Silver", loyalty.findViewById<TextView>(R.id.textView13).text.toString())
        assertEquals(loyalty.getString(R.string.loyalty_activity_available_points) + " " + rewards.points("8900000002"),
            loyalty.findViewById<TextView>(R.id.textView14).text.toString())
        // The expiry line expects 120 points to lapse exactly 30 days from today, with the date in
        // the yyyy-MM-dd form of LocalDate.toString.
        assertEquals(loyalty.getString(R.string.your_xx_point_will_expire_on_xx, "120", LocalDate.now().plusDays(30).toString()),
            loyalty.findViewById<TextView>(R.id.tv_point_expiry).text.toString())
        // Loading the header also stores the same 120 points in Preferences as a Double.
        assertEquals(120.0, Preferences.getAvailablePoints(loyalty)!!, 0.0)
    }

    @Test
    fun browseShowsCategoriesDealsAndBannersAndABannerOpensItsPage() {
        val loyalty = openLoyalty("8900000002").awaitHeader()
        // The banner text is the sign that the browse page has loaded, so the other texts are read
        // once after it.
        idleUntil { loyalty.pagerView().withText("Double points weekend") != null }
        val screen = texts(loyalty.pagerView())

        for (text in listOf("All", "Food & Drink", "Shopping", "Data Plans", loyalty.getString(R.string.special_deals), "Free Coffee", "Shopping Voucher 5000 Ks"))
            assertTrue(text, text in screen)
        tap(loyalty::pagerView, "Double points weekend")
        val page = shadowOf(loyalty).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        // The banner opens a view intent for ads/101 under the rewards server address.
        assertEquals(rewards.url() + "ads/101", page.dataString)
    }

    @Test
    fun seeAllListsACategoryAndADetailBuysTheReward() {
        val user = "8900000001"
        val loyalty = openLoyalty(user).awaitHeader()
        // The see-all label carries the category's reward count, 2 for the two Food & Drink
        // rewards checked below.
        val seeAll = loyalty.getString(R.string.see_all) + " (2)"
        // The parent of the category title is taken as the row, so the see-all link found next
        // belongs to Food & Drink and not to another row with the same label.
        val foodRow = { loyalty.pagerView().all().firstOrNull { it.id == R.id.textView5 && (it as TextView).text == "Food & Drink" }?.parent as View? }
        idleUntil { foodRow() != null }
        foodRow()!!.withText(seeAll)!!.performClick()

        val all = next<AllRewardsPageActivity>(loyalty)
        assertEquals("Food & Drink", all.findViewById<TextView>(R.id.tv_title).text.toString())
        assertTrue(all.screen().containsAll(listOf("Free Coffee", "Lunch Set 20% Off")))
        tap({ all.findViewById<ListView>(R.id.listview) }, "Free Coffee")

        val detail = next<RewardDetailActivity>(all)
        assertEquals("Free Coffee", detail.findViewById<TextView>(R.id.tv_headline).text.toString())
        // Free Coffee costs 300 points, the amount expected to be taken off after the purchase.
        assertEquals("300 " + detail.getString(R.string.points), detail.findViewById<TextView>(R.id.tv_points).text.toString())
        // Balance and purchase count are taken first, so the checks below test the change, not
        // absolute values.
        val before = rewards.points(user)
        val bought = rewards.purchaseIds(user).size
        detail.findViewById<View>(R.id.button).performClick()
        // The buy button only asks for confirmation, and the purchase starts from that alert's
        // positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Both the new purchase and the success dialog with button2 are awaited; waiting on only
        // one could read the other before it is ready.
        idleUntil { rewards.purchaseIds(user).size > bought && latestDialog().findViewById<View>(R.id.button2) != null }

        assertEquals(before - 300, rewards.points(user), 0.0)
        // Index 0 is read, so the new purchase is expected first in purchaseIds, and its promo id
        // 3 is the one the redeem test also uses for Free Coffee.
        assertEquals(3, rewards.purchasePromoId(rewards.purchaseIds(user)[0]))
        assertEquals(detail.getString(R.string.redeem_with_xx_points, "300"), latestDialog().findViewById<TextView>(R.id.textView10).text.toString())
        latestDialog().findViewById<View>(R.id.button2).performClick()
        val back = shadowOf(detail).nextStartedActivity
        // button2 returns to the loyalty section on the My Rewards tab; the default of -1 makes a
        // missing extra fail the check.
        assertEquals(LoyaltyActivity::class.java.name, back.component!!.className)
        assertEquals(LoyaltyActivity.TAB_MY_REWARD, back.getIntExtra(LoyaltyActivity.KEY_INTENT_SELECTED_TAB, -1))
    }

    @Test
    fun tooFewPointsShowsTheErrorAndBuysNothing() {
        val user = "8900000002"
        // With 120 points this customer cannot afford any reward tapped below.
        val loyalty = openLoyalty(user).awaitHeader()
        // a data plan, bought from its card in the Data Plans row
        tap(loyalty::pagerView, "1GB Data")
        val plan = latestDialog()
        // The data-plan dialog shows its shortfall block when the balance is below the cost.
        assertEquals(View.VISIBLE, plan.findViewById<View>(R.id.layoutinsufficientbalance).visibility)
        // The shown value is balance minus cost: 120 − 150 = −30 for 1GB Data.
        assertEquals("-30 " + loyalty.getString(R.string.points), plan.findViewById<TextView>(R.id.textView155).text.toString())
        // In this state button3 closes the dialog, while with enough points the same button buys,
        // as the points-page test shows.
        plan.findViewById<View>(R.id.button3).performClick()
        assertTrue(!plan.isShowing)
        // a plan whose cost has a fractional part, on the browse card and on the points page
        tap(loyalty::pagerView, "Night Data 2GB")
        // 120 − 199.5 = −79.5, so the fractional part of the cost must reach the text without
        // rounding.
        assertEquals("-79.5 " + loyalty.getString(R.string.points), latestDialog().findViewById<TextView>(R.id.textView155).text.toString())
        latestDialog().dismiss()
        // The points header opens RewardPointActivity, which lists the same plans and must show
        // the same shortfall.
        loyalty.findViewById<View>(R.id.layoutPoints).performClick()
        val points = next<RewardPointActivity>(loyalty)
        tap({ points.findViewById<RecyclerView>(R.id.recycleView) }, "Night Data 2GB")
        assertEquals("-79.5 " + loyalty.getString(R.string.points), latestDialog().findViewById<TextView>(R.id.textView155).text.toString())
        latestDialog().dismiss()
        // a partner's reward, from its detail page
        tap(loyalty::pagerView, "Free Coffee")
        val detail = next<RewardDetailActivity>(loyalty)
        detail.findViewById<View>(R.id.button).performClick()
        // The message gives the balance as a decimal, 120.0, and the missing amount as a whole
        // number, 180 = 300 − 120.
        assertEquals(detail.getString(R.string.sorry_you_do_not_have_sufficent_point, "120.0", "180"),
            latestDialog().findViewById<TextView>(R.id.tv_message_details).text.toString())

        // Idles with an always-true condition so any request started by the taps can finish before
        // rewards is checked.
        idleUntil(500) { true }
        assertEquals(120.0, rewards.points(user), 0.0)
        assertTrue(rewards.purchaseIds(user).isEmpty())
    }

    @Test
    fun pointsPageBuysADataPlanAndLowersThePoints() {
        val user = "8900000001"
        val loyalty = openLoyalty(user).awaitHeader()
        loyalty.findViewById<View>(R.id.layoutPoints).performClick()
        val points = next<RewardPointActivity>(loyalty)
        val before = rewards.points(user)
        // The total is shown as a whole number; toLong drops any fraction, so 350.7 would be shown
        // as 350.
        assertEquals(before.toLong().toString(), points.findViewById<TextView>(R.id.tvTotalPoint).text.toString())

        tap({ points.findViewById<RecyclerView>(R.id.recycleView) }, "1GB Data")
        latestDialog().findViewById<View>(R.id.button3).performClick()
        idleUntil { rewards.points(user) < before && ShadowAlertDialog.getLatestAlertDialog() != null }

        // 1GB Data costs 150, the same price that gave −30 against 120 points above.
        assertEquals(before - 150, rewards.points(user), 0.0)
        // Promo 1 is the plan just bought, again read at index 0.
        assertEquals(1, rewards.purchasePromoId(rewards.purchaseIds(user)[0]))
        // The header of the points page updates after the purchase without being reopened.
        assertEquals((before - 150).toLong().toString(), points.findViewById<TextView>(R.id.tvTotalPoint).text.toString())
        assertTrue(alertMessage().startsWith("You have bought 1GB Data"))
    }

    @Test
    fun pointsPageKeepsItsPlansThroughARotation() {
        val loyalty = openLoyalty("8900000001").awaitHeader()
        loyalty.findViewById<View>(R.id.layoutPoints).performClick()
        // The activity is built by hand from the intent the loyalty screen started, so it can be
        // recreated as a rotation would do.
        val points = Robolectric.buildActivity(RewardPointActivity::class.java, shadowOf(loyalty).nextStartedActivity).setup()
        // recreate destroys and rebuilds the activity, and the rebuilt one must stay open and load
        // its plans again.
        points.recreate()

        assertFalse(points.get().isFinishing)
        idleUntil { points.get().findViewById<RecyclerView>(R.id.recycleView).withText("1GB Data") != null }
    }

    @Test
    fun leavingBrowseBeforeItsDealsArriveDoesNotCrash() {
        rewards
        // Maps the local IP to 8900000001 so the app starts logged in without the login form.
        backend.mapIp("127.0.0.1", "8900000001", true)
        val main = startApp()
        main.navigateToLoyalty()
        // the stand-in answers only once the screen is gone
        synchronized(rewards) {
            // setup starts the deal requests, and pause, stop and destroy end the screen while
            // this thread still holds the lock on rewards.
            Robolectric.buildActivity(LoyaltyActivity::class.java, shadowOf(main).nextStartedActivity).setup().pause().stop().destroy()
        }
        // Real time is used rather than the looper clock, so answers sent after the lock is
        // released have two seconds to reach the destroyed screen; the test fails only if that
        // throws.
        val end = System.currentTimeMillis() + 2000
        idleUntil { System.currentTimeMillis() > end }
    }

    @Test
    fun myRewardIsRedeemedWithTheCashierPin() {
        val user = "8900000001"
        val loyalty = openLoyalty(user).awaitHeader()
        // Picks a purchase of promo 3 with status 1, unused, since the checks below expect status
        // 2 once the right PIN is entered.
        val id = rewards.purchaseIds(user).first { rewards.rewardStatus(it) == 1 && rewards.purchasePromoId(it) == 3 }
        val deal = openMyReward(loyalty, user, id)
        assertEquals("No. 12, Main Road", deal.findViewById<TextView>(R.id.text_location_address).text.toString())
        deal.findViewById<View>(R.id.redeem_now).performClick()
        val merchant = next<MerchantActivity>(deal)
        val boxes = listOf(R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4).map { merchant.findViewById<EditText>(it) }
        // Each box takes one character of pin, and a missing character leaves its box empty.
        fun enter(pin: String) {
            boxes.forEachIndexed { i, box -> box.setText(pin.getOrNull(i)?.toString() ?: "") }
            merchant.findViewById<View>(R.id.btn_ok).performClick()
        }

        // Two digits leave two boxes empty, which the page answers with its valid-code alert.
        enter("12")
        assertEquals(merchant.getString(R.string.merchant_activity_please_enter_a_valid_code), alertMessage())
        // The wrong PIN is chosen so that it can never equal the real one.
        enter(if (rewards.cashierPin(3) == "9999") "0000" else "9999")
        idleUntil { alertMessage().startsWith("Wrong PIN") }
        // A refused PIN leaves the purchase unused.
        assertEquals(1, rewards.rewardStatus(id))
        enter(rewards.cashierPin(3))
        // Both the used status and the success alert have to appear.
        idleUntil { rewards.rewardStatus(id) == 2 && alertMessage() == merchant.getString(R.string.reward_has_been_used_successfully) }
        // Confirming the alert makes the cashier page start the loyalty section again, which the
        // next wait picks up.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(merchant).peekNextStartedActivity() != null }
        // back in the section, the reward shows as used and no longer opens the cashier page
        val used = openMyReward(next<LoyaltyActivity>(merchant).awaitHeader(), user, id)
        assertEquals(used.getString(R.string.redeem_deal_activity_reward_used), used.findViewById<TextView>(R.id.tvReedemNow).text.toString())
        used.findViewById<View>(R.id.redeem_now).performClick()
        // A used reward's redeem button starts no activity.
        assertNull(shadowOf(used).nextStartedActivity)
    }

    @Test
    fun aVoucherRewardShowsItsCodeInsteadOfTheCashierPin() {
        val user = "8900000006"
        // single fails unless 8900000006 owns exactly one purchase.
        val deal = openMyReward(openLoyalty(user).awaitHeader(), user, rewards.purchaseIds(user).single())

        // A voucher reward hides the cashier button and shows its code block instead.
        assertEquals(View.GONE, deal.findViewById<View>(R.id.redeem_now).visibility)
        assertEquals(View.VISIBLE, deal.findViewById<View>(R.id.layout_voucher_code).visibility)
        assertTrue(deal.findViewById<TextView>(R.id.textView18).text.startsWith("MOVIE-"))
    }

    @Test
    fun aRewardOverItsLimitCannotBeBought() {
        val user = "8900000001"
        val loyalty = openLoyalty(user).awaitHeader()
        val bought = rewards.purchaseIds(user).size
        // one per customer, already bought; and one in all, bought by another customer
        for ((name, label) in listOf("Lunch Set 20% Off" to R.string.your_limit_is_over_for_this_promo, "Movie Ticket" to R.string.this_promo_limit_is_over)) {
            // Each pair is a reward name and the label its buy button must show instead of the
            // buying action.
            tap(loyalty::pagerView, name)
            val detail = next<RewardDetailActivity>(loyalty)
            assertEquals(detail.getString(label), detail.findViewById<TextView>(R.id.button).text.toString())
            // performClick returns false when no click listener is set, so the button cannot start
            // a purchase.
            assertTrue(!detail.findViewById<View>(R.id.button).performClick())
        }
        assertEquals(bought, rewards.purchaseIds(user).size)
    }

    @Test
    fun historyShowsEachLogTypeAsAppConstNamesIt() {
        val user = "8900000001"
        val loyalty = openLoyalty(user).awaitHeader()
        // The locale is set before the history tab loads, so the rows are built with the strings
        // for my.
        Preferences.setCurrentLocale(loyalty, "my")
        loyalty.findViewById<View>(R.id.layout_history).performClick()
        // Log types in the order rewards returns them, which the rows are matched against by
        // position.
        val types = rewards.logTypes(user)
        idleUntil { loyalty.pagerView().findViewById<RecyclerView>(R.id.recylerView1)?.childCount == types.size }
        val rows = loyalty.pagerView().findViewById<RecyclerView>(R.id.recylerView1)
        // Types 3 and 4 share the earned text, so five types map to four strings.
        val names = mapOf(1 to R.string.log_purchase_text, 2 to R.string.log_expired_text, 3 to R.string.log_earned_text,
            4 to R.string.log_earned_text, 5 to R.string.log_customer_care_text)

        // All five types must be present, so every entry of the map is used at least once.
        assertEquals(setOf(1, 2, 3, 4, 5), types.toSet())
        // Formatting each string with U+0000 and splitting on it gives the fixed text around its
        // single placeholder; for a string like "Bought %1$s points" the parts are "Bought " and "
        // points".
        types.forEachIndexed { i, type ->
            val (prefix, suffix) = loyalty.getString(names.getValue(type), "\u0000").split("\u0000")
            val text = rows.getChildAt(i).findViewById<TextView>(R.id.tv_message).text.toString()
            // The extra length requires something to have been filled in where the placeholder
            // was.
            assertTrue("$type: $text", text.startsWith(prefix) && text.endsWith(suffix) && text.length > prefix.length + suffix.length)
        }
    }
}
