/*
 * Robolectric tests drive the shop tab of MainActivity against the test backend: browsing plans
 * and devices, buying a plan through the confirmation dialog, and the refusals for low balance, a
 * blocked account and a logged-out user. The private extensions chain into one path: openShop
 * selects the tab, tapCard opens a card, openPlan reaches the plan details and buy presses the
 * purchase button. Each test then reads the outcome back from backend.account(...). Tests that buy
 * pass start() the same number they later give backend.account(), so the balance they check
 * belongs to the buyer.
 */
package com.selsalix.amara.shop

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Switch
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.selsalix.amara.R
import com.selsalix.amara.idleUntil
import com.selsalix.amara.ui.activity.MainActivity
import com.selsalix.amara.ui.fragment.AmaraMapFragment
import com.selsalix.amara.ui.fragment.HomeFragment
import com.selsalix.amara.ui.fragment.LoginFragment
import com.selsalix.amara.ui.fragment.ShopDeviceDetailsFragment
import com.selsalix.amara.ui.fragment.ShopPlanDetailsFragment
import com.selsalix.amara.ui.fragment.TopupFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ShopTest : ShopTestBase() {

    /**
     * Tab index 2 is the shop. Looking up "Smart 10GB", a title that the first test shows only on
     * the plans tab, confirms that the plans list is on screen before the caller goes on.
     */
    private fun MainActivity.openShop(): MainActivity = apply { selectTab(2); text("Smart 10GB") }

    private fun MainActivity.devicesTab() = text(getString(R.string.shop_tab_devices)).performClick()

    /** Taps the card (planCard / deviceCard) that shows this title. */
    private fun MainActivity.tapCard(title: String, card: Int) {
        // Climbing from the title to the enclosing view with id [card] makes the click land on the
        // card rather than on its title text.
        text(title).up(card).performClick()
    }

    /**
     * Checking for ShopPlanDetailsFragment at the end lets every caller assume the details screen
     * is open.
     */
    private fun MainActivity.openPlan(title: String) = openShop().apply { tapCard(title, R.id.planCard); fragment<ShopPlanDetailsFragment>() }

    /**
     * single() also asserts that exactly one purchase button is visible.
     */
    private fun MainActivity.buy() = shown(R.id.planInfoPurchaseButton).single().performClick()

    private fun alert(): android.app.AlertDialog {
        // The ?. call turns "no dialog yet" into false, so the wait continues until a dialog has
        // been created and is showing.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Counts the pages of the single visible carousel; the !! assumes its adapter is already set.
     */
    private fun carouselPages(main: MainActivity) = (main.shown(R.id.carouselViewPager).single() as ViewPager).adapter!!.count

    @Test
    fun shopTabListsPlansAndDevicesWithTheirCarousels() {
        val main = start().openShop()
        listOf("Data plans", "Starter 1GB", "Unlimited Month", "Add-ons", "Night 2GB").forEach { main.text(it) }
        assertEquals(1, carouselPages(main))

        main.devicesTab()
        listOf("Phones", "Phone A1", "Router R2").forEach { main.text(it) }
        assertFalse("Smart 10GB" in main.texts())
        assertEquals(1, carouselPages(main))
        // On the devices tab the only carousel item opens Router R2, whose details show "A home
        // router.", as the last test confirms.
        main.shown(R.id.carouselItem).single().performClick()
        main.fragment<ShopDeviceDetailsFragment>()
        main.text("A home router.")

        // Back returns to the shop, where the plans tab is chosen again and its carousel item
        // opens the details of Starter 1GB ("1 GB for 7 days").
        main.onBackPressed()
        main.text(main.getString(R.string.shop_tab_plans)).performClick()
        main.text("Smart 10GB")
        assertFalse("Phone A1" in main.texts())
        main.shown(R.id.carouselItem).single().performClick()
        main.fragment<ShopPlanDetailsFragment>()
        main.text("1 GB for 7 days")
    }

    @Test
    fun buyingAPlanAfterTheConfirmationChargesTheAccount() {
        // Account 8900000001 holds 5000 Ks, as the no-confirmation test shows, so buying Starter
        // 1GB at 800 Ks should leave 4200.
        val main = start("8900000001").openPlan("Starter 1GB")
        main.text("1 GB for 7 days")
        listOf(R.string.plan_info_label_data, R.string.plan_info_label_validity).forEach { main.text(main.getString(it)) }
        main.buy()

        val confirm = alert()
        assertEquals(main.getString(R.string.dialog_paymentConfirm), shadowOf(confirm).title)
        val message = shadowOf(confirm).message.toString()
        // The message starts with "Smart 10GB, " before naming the chosen plan and its 800 Ks
        // price. The string is passed as the assertion message, so a failure prints it.
        assertTrue(message, message.startsWith("Smart 10GB, ") && "Starter 1GB" in message && "800 Ks" in message)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val account = backend.account("8900000001")
        // The purchase completes asynchronously, so the wait is on the backend's main pack; after
        // it, 5000 - 800 = 4200 remains.
        idleUntil { account.mainPack.title == "Starter 1GB" }
        assertEquals(4200.0, account.currentBalance, 0.0)
        // Auto-renew stays on because the dialog's switch was left at its checked default.
        assertTrue(account.autoRenew)
        // Dismissing the success dialog leads back to HomeFragment.
        dialogWith(main.getString(R.string.plan_purchase_success)).findViewById<View>(R.id.dismissButton).performClick()
        main.fragment<HomeFragment>()
    }

    @Test
    fun confirmationShowsThePlansMessageAndTheAutoRenewSwitchIsSent() {
        val main = start("8900000001").openPlan("Smart 10GB")
        main.buy()

        val confirm = alert()
        // Here the confirmation ends on the plan's own prompt line, with the 5,000 Ks price.
        assertTrue(shadowOf(confirm).message.toString().endsWith("\nBuy Smart 10GB for 5,000 Ks?"))
        val switch = confirm.window!!.decorView.findViewById<Switch>(R.id.autoRenewalSwitch)
        assertTrue(switch.isChecked)
        // One click turns the switch, checked by default, off, and the off value must reach the
        // backend with the purchase.
        switch.performClick()
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val account = backend.account("8900000001")
        // 5000 - 5000 leaves a balance of exactly 0.0, which marks the purchase as done.
        idleUntil { account.currentBalance == 0.0 }
        assertFalse(account.autoRenew)
    }

    @Test
    fun aPlanNotForSaleNowIsSetForRenewalWithoutConfirmation() {
        // No confirmation dialog appears for Unlimited Month. The backend records it as the plan
        // to renew, with auto-renew on, and charges nothing, so the balance stays 5000.
        val main = start("8900000001").openPlan("Unlimited Month")
        main.buy()

        val account = backend.account("8900000001")
        // The wait is on the renewal plan id that the backend stores for the account.
        idleUntil { account.renewPlanId == 103L }
        assertTrue(account.autoRenew)
        assertEquals(5000.0, account.currentBalance, 0.0)
        dialogWith(main.getString(R.string.plan_purchase_success))
    }

    @Test
    fun tooLowABalanceLeadsToTheTopUpTab() {
        // Account 8900000002 ends the test with its 200 Ks untouched, below the 800 Ks price of
        // Starter 1GB.
        val main = start("8900000002").openPlan("Starter 1GB")
        main.buy()

        val dialog = alert()
        // The dialog uses the not-enough-money string as its message, and its positive button
        // opens the top-up tab.
        assertEquals(main.getString(R.string.dialog_notEnoughMoney_title), shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        main.fragment<TopupFragment>()
        assertEquals(200.0, backend.account("8900000002").currentBalance, 0.0)
    }

    @Test
    fun aBlockedAccountGetsItsMessageAndBuysNothing() {
        val blocked = start("8900000006").openPlan("Starter 1GB")
        blocked.buy()
        // The alert repeats the blockMessage that the backend keeps for the account, and the
        // balance of 10000 stays as it was.
        assertEquals(backend.account("8900000006").blockMessage, shadowOf(alert()).message)
        assertEquals(10000.0, backend.account("8900000006").currentBalance, 0.0)
    }

    @Test
    fun aLoggedOutUserIsAskedToLogIn() {
        // Without a start() number the buyer is logged out, so buy leads to LoginFragment, titled
        // with the plan-purchase string.
        val main = start().openPlan("Starter 1GB")
        main.buy()
        main.fragment<LoginFragment>()
        main.text(main.getString(R.string.plan_purchase_title))
    }

    @Test
    fun deviceDetailsShowPicturesSpecificationsDescriptionAndWhereToBuy() {
        val main = start().openShop()
        main.devicesTab()
        main.tapCard("Phone A1", R.id.deviceCard)
        main.fragment<ShopDeviceDetailsFragment>()

        listOf("150,000 Ks", "Screen", "6.1 in", "A 4G phone.").forEach { main.text(it) }
        // The dots TabLayout gets one tab per picture, so two tabs means both pictures of Phone A1
        // arrived.
        idleUntil { (main.shown(R.id.deviceCarouselTabsDots).single() as TabLayout).tabCount == 2 }
        assertFalse("Battery" in main.texts())
        // Switching to the specifications tab shows Battery and hides the description, so only one
        // tab's content is on screen at a time.
        main.text(main.getString(R.string.deviceInfo_tab_specifications)).performClick()
        listOf("Battery", "4000 mAh").forEach { main.text(it) }
        assertFalse("A 4G phone." in main.texts())

        main.text(main.getString(R.string.deviceInfo_descriptionUrl)).performClick()
        // The description link starts an ACTION_VIEW intent for the backend's page for this
        // device.
        val link = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals(backend.url() + "pages/device301.html", link.dataString)

        // The where-to-buy button opens the map screen.
        main.text(main.getString(R.string.device_info_button)).performClick()
        main.fragment<AmaraMapFragment>()
    }

    @Test
    fun aDeviceWithoutDescriptionLinkHidesIt() {
        val main = start().openShop()
        main.devicesTab()
        main.tapCard("Router R2", R.id.deviceCard)
        main.fragment<ShopDeviceDetailsFragment>()
        main.text("A home router.")
        // shown() returns nothing for the link, so Router R2 leaves it hidden or absent.
        assertTrue(main.shown(R.id.deviceDescriptionUrl).isEmpty())
    }
}
