/*
 * Robolectric tests of the Top-up tab against the BackendTest backend: balance and options, the
 * shop search, the login gate, the block check before each option, an expired session, and voucher
 * top-ups from a typed or scanned code. Each test opens the tab with openTopup, except the
 * logged-out test, and acts through the tap, settle and shows helpers. The fused location shadow
 * reads the last fix from the framework LocationManager, so deviceAt decides whether a top-up
 * uploads a location. Balances start at 5000, and each check adds the voucher's worth to that.
 */
package com.selsalix.amara.topup

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import com.google.android.material.tabs.TabLayout
import com.selsalix.amara.BackendTest
import com.selsalix.amara.Preferences
import com.selsalix.amara.R
import com.selsalix.amara.account.restarted
import com.selsalix.amara.startApp
import com.selsalix.amara.ui.activity.ScannerActivity
import com.selsalix.amara.ui.fragment.LoginFragment
import com.selsalix.amara.ui.fragment.TopupAmountFragment
import com.selsalix.amara.ui.fragment.TopupFragment
import com.selsalix.amara.ui.fragment.TopupVoucherFragment
import com.selsalix.amara.utilities.moneyToString
import com.selsalix.amara.view.FloatingLabelEditText
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Top-up tab, voucher top-up, the location upload after a top-up. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowFusedLocationProviderClient::class])
class TopupTabTest : BackendTest() {
    /**
     * The msisdn openTopup logs in by default; it is also typed as the login id below.
     */
    private val me = "8900000001"

    @Test
    fun topupTabShowsBalancesOptionsAndShops() {
        val main = openTopup()
        // 5000 is the starting balance, in the app's money format.
        settle { main.shows(5000.0.moneyToString(main)) }
        main.tap(main.getString(R.string.wallet))
        listOf(R.string.topup_creditCard, R.string.topup_OneTwoThreeService, R.string.topup_mobileWallet)
            .forEach { assertTrue(main.shows(main.getString(it))) }

        main.tap(main.getString(R.string.map_storeList))
        settle { main.shows("Experience Center Downtown") && main.shows("Dealer Kamayut") }
        // Typing lowercase "kamayut" still finds "Dealer Kamayut", so the search ignores case, and
        // the other shop drops out of the list.
        main.top<TopupFragment>()!!.requireView().findViewById<EditText>(R.id.edt_shopsearch).setText("kamayut")
        settle { !main.shows("Experience Center Downtown") }
        assertTrue(main.shows("Dealer Kamayut"))
    }

    @Test
    fun loggedOutTopupTabAsksForLoginFirst() {
        // Without openTopup no IP is mapped to an account, so the app starts logged out.
        val main = startApp()
        main.findViewById<TabLayout>(R.id.mainBottomNavigation).getTabAt(1)!!.select()
        settle { main.top<LoginFragment>() != null }
        assertNull(main.top<TopupFragment>())

        val login = main.top<LoginFragment>()!!.requireView()
        login.findViewById<FloatingLabelEditText>(R.id.loginId).text = me
        login.findViewById<FloatingLabelEditText>(R.id.loginPassword).text = "pass1234"
        login.findViewById<android.view.View>(R.id.loginButton).performClick()
        // After logging in, the tab opens by itself without being selected again.
        settle { main.top<TopupFragment>() != null }
        settle { main.shows(5000.0.moneyToString(main)) }
    }

    /** The block status is asked for on every tap, so a block set after the tab opened still stops the option. */
    @Test
    fun everyOptionChecksTheAccountBlockFirst() {
        val main = openTopup()
        // The voucher option opens while the account is unblocked, which shows the block below is
        // what stops the later option.
        main.tap(R.id.topupVoucher)
        settle { main.top<TopupVoucherFragment>() != null }
        main.onBackPressed()
        settle { main.top<TopupVoucherFragment>() == null }

        // The block is set on the backend after the tab opened, so only a check made at tap time
        // can find it.
        backend.account(me).blocked = true
        backend.account(me).blockMessage = "Blocked for the test."
        main.tap(main.getString(R.string.wallet))
        main.tap(R.id.topupCreditCard)
        settle { main.shows("Blocked for the test.") }
        // The backend's message is shown and the amount screen never opens.
        assertNull(main.top<TopupAmountFragment>())
    }

    /** Leaving the tab checks the block status again; a lost session answers 401 and the app restarts logged out. */
    @Test
    fun expiredLoginOnTheTopupTabClearsTheLogin() {
        // On a device, an error that reaches RxJava's handler ends the app.
        val crashes = mutableListOf<Throwable>()
        // Collects errors here instead of the default handler, so they become an assertion and not
        // a failed run.
        RxJavaPlugins.setErrorHandler { crashes += it }
        try {
            val main = openTopup()
            backend.expireLogins(me)
            // Moving to the first tab starts the block check, which the backend answers with 401.
            main.findViewById<TabLayout>(R.id.mainBottomNavigation).getTabAt(0)!!.select()
            // The app clears the stored login.
            settle { Preferences.loginPref.getValue(main) == null }
            main.restarted()
            // The 401 must not reach RxJava's error handler.
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            // Resets the handler even if the test fails, so other tests run with the default.
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun voucherTopupRaisesTheBalanceAndUploadsTheLocation() {
        deviceAt(16.8, 96.15)
        val main = openTopup()
        main.tap(R.id.topupVoucher)
        settle { main.top<TopupVoucherFragment>() != null }
        val code = main.top<TopupVoucherFragment>()!!.requireView().findViewById<FloatingLabelEditText>(R.id.topupVoucherCode)
        code.text = "1111222233334444"
        main.tap(R.id.topupVoucherSubmit)

        settle { main.shows(main.getString(R.string.topup_card_success)) }
        assertEquals(me, backend.voucherUsedBy("1111222233334444"))
        // 5000 plus 1000 gives 6000, so this voucher is worth 1000.
        assertEquals(6000.0, backend.account(me).currentBalance, 0.0)
        settle { backend.locations().isNotEmpty() }
        // The upload also names the msisdn that topped up.
        assertEquals(listOf(me, "16.8", "96.15"), backend.locations().single().run { listOf(get("msisdn"), get("lat"), get("long")) })

        main.tap(R.id.dismissButton)
        settle { main.top<TopupVoucherFragment>() == null }
        // Dismissing returns to the tab, which now shows the raised balance.
        settle { main.shows(6000.0.moneyToString(main)) }
    }

    @Test
    fun scannedVoucherCodeTopsUpWithoutALocation() {
        val main = openTopup()
        main.tap(R.id.topupVoucher)
        settle { main.top<TopupVoucherFragment>() != null }
        main.tap(R.id.topup_voucher_img_qr)
        // The QR icon starts ScannerActivity for a result.
        val scan = shadowOf(main).nextStartedActivityForResult
        assertEquals(ScannerActivity::class.java.name, scan.intent.component!!.className)
        // The reply carries the code under "result" and sends back the request's FROM extra.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra("result", "5555666677778888").putExtra("FROM", scan.intent.getStringExtra("FROM")))
        settle { main.top<TopupVoucherFragment>()!!.requireView().findViewById<FloatingLabelEditText>(R.id.topupVoucherCode).text == "5555666677778888" }
        main.tap(R.id.topupVoucherSubmit)
        settle { main.shows(main.getString(R.string.topup_card_success)) }
        // 5000 plus 3000 gives 8000, so this voucher is worth 3000.
        assertEquals(8000.0, backend.account(me).currentBalance, 0.0)
        // The device has no fix: nothing to upload.
        settle { true }
        assertTrue(backend.locations().isEmpty())
    }

    /** An empty code cannot be sent; a wrong or used code shows the server's error on the field; no fix, no upload. */
    @Test
    fun emptyWrongAndUsedVoucherCodes() {
        val main = openTopup()
        main.tap(R.id.topupVoucher)
        settle { main.top<TopupVoucherFragment>() != null }
        val view = main.top<TopupVoucherFragment>()!!.requireView()
        val code = view.findViewById<FloatingLabelEditText>(R.id.topupVoucherCode)
        // Submit is disabled while the code is empty.
        assertFalse(view.findViewById<android.view.View>(R.id.topupVoucherSubmit).isEnabled)

        // Marks this voucher as used by another account.
        backend.state().usedVouchers["1111222233334444"] = "8900000002"
        // An unknown code and a used code both show the same error on the field.
        for (wrong in listOf("0000111122223333", "1111222233334444")) {
            code.text = wrong
            main.tap(R.id.topupVoucherSubmit)
            settle { code.error?.toString() == "This voucher is not valid or was used already." }
        }
        // Neither attempt changed the balance.
        assertEquals(5000.0, backend.account(me).currentBalance, 0.0)
        assertTrue(backend.locations().isEmpty())
    }
}
