/*
 * Robolectric tests of the logged-in Home list: the balance card and its tabs, buying a basic
 * offer, the blocked and low-balance paths, emergency credit, auto-renew, and the offer and ad
 * rows. Each test starts the app through HomeTestBase.start, logged in by IP as one account of the
 * test backend. It then works through the HomeSupport helpers. row waits for and lays out a Home
 * row of a given displayer type, dialog and alert wait for shown dialogs, and shown waits for a
 * resumed fragment. Backend state is read directly after a step to check what the app sent.
 */
package com.selsalix.amara.home

import android.content.DialogInterface
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selsalix.amara.R
import com.selsalix.amara.idleUntil
import com.selsalix.amara.model.PlanItemInfo
import com.selsalix.amara.texts
import com.selsalix.amara.ui.activity.MainActivity
import com.selsalix.amara.ui.activity.WebViewActivity
import com.selsalix.amara.ui.adapter.AdvertisementWrapperDisplayer
import com.selsalix.amara.ui.adapter.BalancesDisplayer
import com.selsalix.amara.ui.adapter.GeneralOffersWrapperDisplayer
import com.selsalix.amara.ui.adapter.ReferralDisplayer
import com.selsalix.amara.ui.adapter.SpecialOfferDisplayer
import com.selsalix.amara.ui.fragment.MyProfileFragment
import com.selsalix.amara.ui.fragment.ShopDeviceDetailsFragment
import com.selsalix.amara.ui.fragment.ShopPlanDetailsFragment
import com.selsalix.amara.ui.fragment.TopupFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The logged-in dashboard, buying a basic offer, emergency credit, auto-renew, offers and ads. */
@RunWith(RobolectricTestRunner::class)
class HomeDashboardTest : HomeTestBase() {

    /** The balance card with its Balance tab selected, once it satisfies the condition. */
    private fun MainActivity.balances(condition: (View) -> Boolean = { true }): View {
        // Selecting the tab on every call keeps the card on Balance even after tapBasicOffer has
        // switched it to Offers.
        row<BalancesDisplayer>().click(getString(R.string.item_balance_offer_tabBalance))
        // The second lookup waits until the balance card is shown and the caller's condition
        // holds; callers pass conditions to wait for refreshed data.
        return row<BalancesDisplayer> { it.findViewById<View>(R.id.card_balance).isShown && condition(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Selects the Offers tab of the card and taps its (one) basic offer. */
    private fun MainActivity.tapBasicOffer() {
        row<BalancesDisplayer>().click(getString(R.string.item_balance_offer_tabOffers))
        // The offers slider fills in later, so the wait is for any shown child with a click
        // listener; the first such child is taken as the basic offer.
        row<BalancesDisplayer> { row -> row.findViewById<View>(R.id.sliderOffer).all().any { it.isShown && it.hasOnClickListeners() } }
            .findViewById<View>(R.id.sliderOffer).all().first { it.hasOnClickListeners() }.performClick()
    }

    @Test
    fun dashboardShowsTheAccountsPlanPacksOffersReferralAndAds() {
        val main = start("8900000001")

        // Account 8900000001 is greeted by a personal-offer dialog with a Buy button; its texts
        // are checked without dismissing it.
        assertTrue("Only for you: Night 2GB" in dialog(R.id.btnBuy).texts())
        val card = main.balances()
        assertEquals("Smart 10GB", card.text(R.id.planTitle))
        assertEquals("5,000 Ks", card.text(R.id.planBalance))
        // The premium status may show after the rest of the card, so it gets its own wait.
        idleUntil { main.balances().findViewById<View>(R.id.tvPremiumStatus).isShown }
        // View-all expands the card, so its packs, here Night 2GB, become part of the row's texts.
        card.findViewById<View>(R.id.btnViewAllBalance).performClick()
        assertTrue("Night 2GB" in texts(main.row<BalancesDisplayer>()))
        assertTrue(texts(main.row<SpecialOfferDisplayer>()).containsAll(listOf("Smart 10GB", "10 GB for 30 days")))
        // Only waits for the referral row to exist.
        main.row<ReferralDisplayer>()
        // The counts come from the adapters, not from laid-out children, so rows off screen count
        // too.
        assertEquals(1, main.row<GeneralOffersWrapperDisplayer>().findViewById<RecyclerView>(R.id.generalofferlist).adapter!!.itemCount)
        assertEquals(1, main.row<AdvertisementWrapperDisplayer>().findViewById<RecyclerView>(R.id.advertisementList).adapter!!.itemCount)
    }

    /** No plan: the pay-as-you-go card; a profile without the agreement: its popup, whose button opens the profile. */
    @Test
    fun accountWithoutPlanOrAgreementGetsPayAsYouGoAndTheAgreementPopup() {
        // 8900000002 has no plan and has not accepted the location agreement.
        val main = start("8900000002")

        val agreement = dialog(R.id.btnAgree)
        assertTrue(agreement.texts().containsAll(listOf("Location agreement", "We use your location to show nearby shops.")))
        assertEquals(main.getString(R.string.plan_payasyougo_title), main.balances().text(R.id.planTitle))
        agreement.tap(R.id.btnAgree)
        // The agree button must lead to the profile screen, a child fragment of one of the
        // top-level fragments.
        idleUntil { main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.any { it is MyProfileFragment } }
    }

    @Test
    fun buyingABasicOfferPaysFromTheBalanceAndTheDashboardShowsTheNewPlan() {
        val main = start("8900000001")
        // Waits for the balance card, so the offer tap that follows finds it loaded.
        main.balances()

        main.tapBasicOffer()
        val confirm = dialog(R.id.btnConfirmPositive)
        // 800 Ks taken from the 5,000 Ks balance shown earlier leaves the 4,200 checked below.
        assertTrue("Buy Starter 1GB for 800 Ks?" in confirm.texts())
        confirm.tap(R.id.btnConfirmPositive)
        val success = dialog(R.id.dismissButton)

        // Read before the success dialog is dismissed: by the time that dialog shows, the backend
        // has recorded the purchase.
        assertEquals(4200.0, backend.account("8900000001").currentBalance, 0.0)
        assertEquals("Starter 1GB", backend.account("8900000001").mainPack.title)
        success.tap(R.id.dismissButton)
        // The dashboard must refresh to the new plan and the formatted remaining balance.
        main.balances { it.text(R.id.planTitle) == "Starter 1GB" && it.text(R.id.planBalance) == "4,200 Ks" }
    }

    /** The account block check comes first; then too little balance offers Top-up; neither buys. */
    @Test
    fun blockedAccountOrTooLittleBalanceBuysNothing() {
        // Blocks the account in the backend before the app starts, with the message the app must
        // show.
        backend.account("8900000002").apply { blocked = true; blockMessage = "Blocked for now." }
        val main = start("8900000002")
        main.balances()

        main.tapBasicOffer()
        dialog(R.id.btnConfirmPositive).tap(R.id.btnConfirmPositive)
        // Confirming the purchase runs the block check first; its alert shows the backend's
        // message verbatim.
        assertEquals("Blocked for now.", shadowOf(alert()).message)
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Once unblocked, the same purchase fails on balance instead, since 8900000002 holds 200
        // (checked below).
        backend.account("8900000002").blocked = false
        main.tapBasicOffer()
        dialog(R.id.btnConfirmPositive).tap(R.id.btnConfirmPositive)
        // The condition picks out the not-enough-money dialog, which uses the same positive-button
        // id as the confirm dialog before it.
        val notEnough = dialog(R.id.btnConfirmPositive) { main.getString(R.string.dialog_notEnoughMoney_title) in it.texts() }
        notEnough.tap(R.id.btnConfirmPositive)
        idleUntil { main.supportFragmentManager.fragments.any { it is TopupFragment && it.isVisible } }
        // Neither path changes the balance or the main pack.
        assertEquals(200.0, backend.account("8900000002").currentBalance, 0.0)
        assertNull(backend.account("8900000002").mainPack)
    }

    @Test
    fun emergencyCreditAddsTheDataPackAndHidesTheButton() {
        val main = start("8900000002")

        main.balances().findViewById<View>(R.id.planBalanceTopupEmergency).performClick()
        val offer = alert()
        assertEquals("Get 100 MB of data for 3 days. 300 is taken from your next top-up.", shadowOf(offer).message)
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        assertTrue(main.getString(R.string.dialog_emergencyCredit_success) in dialog(R.id.dismissButton).texts())
        // Accepting records 300 owed against the next top-up and adds a single emergency data
        // pack.
        assertEquals(300.0, backend.account("8900000002").emergencyOwed, 0.0)
        assertEquals("Emergency credit", backend.account("8900000002").dataPacks.single().title)
        // The refreshed card hides the emergency button once the credit is taken.
        main.balances { it.findViewById<View>(R.id.planBalanceTopupEmergency).visibility == View.GONE }
    }

    /**
     * Cancel puts the switch back; confirm turns auto-renew on in the backend and the refreshed card shows it;
     * at the end of its period the plan then renews from the balance.
     */
    @Test
    fun autoRenewSwitchAsksThenChangesThePlansRenewal() {
        val main = start("8900000001")
        // A lambda, so each use fetches the switch from the current card rather than from a view a
        // refresh may have replaced.
        val switch = { main.balances().findViewById<Switch>(R.id.planAutorenew) }

        switch().performClick()
        val ask = alert()
        // Tapping the switch asks first, in an alert that names the current plan.
        assertTrue(shadowOf(ask).message.toString().contains("Smart 10GB"))
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Cancel must leave the switch off.
        assertFalse(switch().isChecked)

        switch().performClick()
        // alert(ask) waits for an alert other than the first one, which stays the latest until the
        // new one appears.
        alert(ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { backend.account("8900000001").autoRenew }
        main.balances { it.findViewById<Switch>(R.id.planAutorenew).isChecked }

        // Sets the plan's end one second in the past, in epoch seconds, so the next refresh finds
        // it expired.
        backend.account("8900000001").mainPack.validUntil = System.currentTimeMillis() / 1000 - 1
        main.balances().findViewById<View>(R.id.planRefreshedContainer).performClick()
        // With auto-renew on, the expired Smart 10GB renews from the balance: 5,000 Ks minus its
        // price of 5,000 (asserted below) leaves 0.00 Ks.
        main.balances { it.text(R.id.planTitle) == "Smart 10GB" && it.text(R.id.planBalance) == "0.00 Ks" }
    }

    @Test
    fun offersOpenTheirPlanOrDeviceAndAdsTheirPage() {
        val main = start("8900000001")

        dialog(R.id.btnBuy).tap(R.id.btnBuy)
        // Buy in the personal-offer dialog opens plan 201 in the plan details.
        assertEquals(201L, main.shown<ShopPlanDetailsFragment>().requireArguments().getLong("planId"))
        main.row<SpecialOfferDisplayer>().performClick()
        // The special offer opens a second plan-details screen, and shown returns the last one, so
        // the wait is for its planId to become 101.
        idleUntil { main.shown<ShopPlanDetailsFragment>().requireArguments().getLong("planId") == 101L }
        assertEquals(5000.0, main.shown<ShopPlanDetailsFragment>().requireArguments().getParcelable<PlanItemInfo>("plan")!!.price, 0.0)

        // Clicks the first laid-out child of the general offers list.
        main.row<GeneralOffersWrapperDisplayer>().findViewById<RecyclerView>(R.id.generalofferlist).getChildAt(0).performClick()
        main.shown<ShopDeviceDetailsFragment>()

        main.row<AdvertisementWrapperDisplayer>().findViewById<RecyclerView>(R.id.advertisementList).getChildAt(0).performClick()
        // Ads open a separate WebViewActivity, with the ad page's URL as an extra, rather than a
        // fragment.
        val page = shadowOf(main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertEquals(backend.url() + "pages/ad1.html", page.getStringExtra("URL"))
    }
}
