/*
 * Robolectric tests that drive MainActivity through each paid top-up flow against the BackendTest
 * backend, then check the payment it recorded, the extras the app put on the request to
 * My2c2pPaymentActivity, the balance, the screen shown and any location upload. Each test starts
 * with openTopup and moves through the tab with option, walletAmount or navigateToTopupAmount. For
 * card and 123 payments, answerSdk lets My2c2pPaymentActivity answer and hands its result back to
 * the app. Tests change My2c2pPaymentActivity.PAID_FOR_TESTS and some Config fields, which are
 * static and outlive a test, so restore puts them back after each one.
 */
package com.selsalix.amara.topup

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ccpp.my2c2psdk.cores.My2c2pPaymentActivity
import com.ccpp.my2c2psdk.cores.My2c2pSDK
import com.selsalix.amara.BackendTest
import com.selsalix.amara.Config
import com.selsalix.amara.R
import com.selsalix.amara.ui.activity.MainActivity
import com.selsalix.amara.ui.fragment.GetOtcSuccessFragment
import com.selsalix.amara.ui.fragment.MobileWalletFragment
import com.selsalix.amara.ui.fragment.TopupAmountFragment
import com.selsalix.amara.ui.fragment.TopupCardsFragment
import com.selsalix.amara.ui.fragment.TopupFragment.TopupType
import com.selsalix.amara.utilities.moneyToString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RoboConfig
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Card, 123 service (2C2P SDK), wallets, OK Dollar, GetPay and OnGo top-ups, with their location uploads. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RoboConfig(shadows = [ShadowFusedLocationProviderClient::class, ShadowPostingWebView::class])
class TopupPaymentTest : BackendTest() {
    /**
     * The msisdn openTopup logs in by default; recorded payments and uploads are checked against
     * it.
     */
    private val me = "8900000001"
    /**
     * JUnit builds a new instance for each test, so this holds the Config value from before the
     * test, and restore writes it back after getPayOrderWithAWrongSignFails replaces it.
     */
    private val getpayKey = Config.getpayOtcSecretKey
    /**
     * Saved for the same reason; the OK Dollar tests point this endpoint at the backend.
     */
    private val okDollarPage = Config.okDollarEndPoint

    @After
    fun restore() {
        // Without this reset, a later test in the same JVM would get paid answers from the payment
        // activity.
        My2c2pPaymentActivity.PAID_FOR_TESTS = false
        Config.getpayOtcSecretKey = getpayKey
        Config.okDollarEndPoint = okDollarPage
    }

    /**
     * Opens the wallet section and taps the option with this id, then waits for the amount screen;
     * the Top-up tab must already be open.
     */
    private fun MainActivity.option(id: Int) {
        tap(getString(R.string.wallet))
        tap(id)
        settle { top<TopupAmountFragment>() != null }
    }

    /**
     * The !! throws when no amount screen is visible, so call this only once option or
     * walletAmount has opened that screen.
     */
    private fun MainActivity.amountField() = top<TopupAmountFragment>()!!.requireView().findViewById<EditText>(R.id.enterTopupAmountValue)

    /** Lets the SDK stand-in answer the request the app started, and hands its answer to the app. */
    private fun MainActivity.answerSdk(): Intent {
        // Each poll reads the app's next request for a result until that request targets the
        // payment activity, and keeps its intent.
        var request: Intent? = null
        settle {
            request = shadowOf(this).nextStartedActivityForResult?.intent
            request?.component?.className == My2c2pPaymentActivity::class.java.name
        }
        // Building the activity from that same intent runs its onCreate, which sets RESULT_OK with
        // a Response whose status depends on PAID_FOR_TESTS and then finishes; the shadow holds
        // that result.
        val sdk = shadowOf(Robolectric.buildActivity(My2c2pPaymentActivity::class.java, request).setup().get())
        // Delivers the result to the app as the reply to its own request, so the app's result
        // handling runs.
        shadowOf(this).receiveResult(request, sdk.resultCode, sdk.resultIntent)
        // Returns the request so tests can check the extras the app set on it.
        return request!!
    }

    @Test
    fun cardTopupWithAStoredCardAnswersUnpaid() {
        // There is a fix, so the empty upload list checked below comes from the unpaid answer and
        // not from a missing location.
        deviceAt(16.8, 96.15)
        val main = openTopup()
        main.option(R.id.topupCreditCard)
        // Picks the 3000 preset; this account has stored cards, so the card list opens instead of
        // the payment activity.
        main.tap(3000.0.moneyToString(main))
        settle { main.top<TopupCardsFragment>() != null }
        // The lambda reads the adapter again on each call, because going back builds the list's
        // view again.
        val rows = { main.top<TopupCardsFragment>()!!.requireView().findViewById<RecyclerView>(R.id.topupCardsRecycler).adapter!!.itemCount }
        val shown = rows()
        // a screen opened over the list and closed again leaves the same rows
        main.navigateToLogin(R.string.login_button, null)
        settle { main.top<TopupCardsFragment>() == null }
        main.onBackPressed()
        settle { main.top<TopupCardsFragment>()?.view != null }
        assertEquals(shown, rows())
        main.tap("411111XXXXXX1111")
        // Tapping the stored card's row starts the payment with that card.
        val request = main.answerSdk()

        val payment = backend.payments().single()
        // The payment is recorded before the payment activity answers, and it stays unpaid because
        // PAID_FOR_TESTS is false.
        assertEquals(listOf("card", me, 3000.0, false), listOf(payment.type, payment.msisdn, payment.amount, payment.paid))
        // The backend's payment reference is sent as the transaction code, which ties the request
        // to the recorded payment.
        assertEquals(payment.reference, request.getStringExtra(My2c2pSDK.EXTRA_UNIQUE_TRANSACTION_CODE))
        assertEquals("CARD-0001", request.getStringExtra(My2c2pSDK.EXTRA_STORED_CARD_UNIQUE_ID))
        assertEquals("CREDIT_CARD", request.getStringExtra(My2c2pSDK.EXTRA_PAYMENT_OPTION))
        // Gives the main looper one more pass so any work after the result is done before the
        // negative checks.
        settle { true }
        assertFalse(main.shows(main.getString(R.string.topup_2c2p_success)))
        assertTrue(backend.locations().isEmpty())
        // 5000 is the starting balance, and the unpaid answer leaves it as it was.
        assertEquals(5000.0, backend.account(me).currentBalance, 0.0)
    }

    @Test
    fun paid123ServiceTopupShowsSuccessAndUploadsTheLocation() {
        // Makes the payment activity answer with status "A".
        My2c2pPaymentActivity.PAID_FOR_TESTS = true
        deviceAt(16.8, 96.15)
        val main = openTopup()
        main.option(R.id.topup123Service)
        // Waits for the prefilled 1000 so the typed amount is not replaced by the prefill
        // afterwards.
        settle { main.amountField()?.text?.toString() == "1000" }
        main.amountField().setText("2500")
        main.tap(R.id.enterTopupAmountSubmit)
        val request = main.answerSdk()

        assertEquals("ONE_TWO_THREE", request.getStringExtra(My2c2pSDK.EXTRA_PAYMENT_OPTION))
        // The 123 service goes to the payment activity without a stored card, so this extra is
        // absent.
        assertNull(request.getStringExtra(My2c2pSDK.EXTRA_STORED_CARD_UNIQUE_ID))
        assertEquals(2500.0, request.getDoubleExtra(My2c2pSDK.EXTRA_AMOUNT, 0.0), 0.0)
        settle { main.shows(main.getString(R.string.topup_2c2p_success)) }
        settle { backend.locations().isNotEmpty() }
        // The upload carries the fix from deviceAt as strings.
        assertEquals(listOf("16.8", "96.15"), backend.locations().single().run { listOf(get("lat"), get("long")) })
    }

    @Test
    fun paid123ServiceTopupWithoutAFixUploadsNoLocation() {
        My2c2pPaymentActivity.PAID_FOR_TESTS = true
        val main = openTopup()
        main.option(R.id.topup123Service)
        settle { main.amountField()?.text?.toString() == "1000" }
        main.tap(R.id.enterTopupAmountSubmit)
        main.answerSdk()
        settle { main.shows(main.getString(R.string.topup_2c2p_success)) }
        assertTrue(backend.locations().isEmpty())
    }

    /** An empty amount or one below help/details' minimum starts nothing; with no stored cards the card goes straight to the SDK. */
    @Test
    fun cardAmountRulesAndNoStoredCards() {
        // This msisdn has no stored cards, so the card option goes straight to the payment
        // activity.
        val main = openTopup("8900000002")
        main.option(R.id.topupCreditCard)
        settle { main.amountField()?.text?.toString() == "1000" }
        main.amountField().setText("")
        main.tap(R.id.enterTopupAmountSubmit)
        // An empty amount puts this error on the field (the text ends with a space) and sends
        // nothing.
        assertEquals("Please fill Top-up amount ", main.amountField().error?.toString())
        main.amountField().setText("999")
        main.tap(R.id.enterTopupAmountSubmit)
        // 999 is below the 1000 minimum, so a dialog shows the minimum formatted as money, and no
        // payment is created.
        settle { main.shows(main.getString(R.string.error_topup_minAmount, 1000.0.moneyToString(main))) }
        assertTrue(backend.payments().isEmpty())

        // Dismissing the dialog takes its views out of screen(), so later taps and checks reach
        // the activity.
        ShadowDialog.getLatestDialog().dismiss()
        main.amountField().setText("1000")
        main.tap(R.id.enterTopupAmountSubmit)
        main.answerSdk()
        // The card list never opened: the tap on submit went straight to the payment activity.
        assertNull(main.top<TopupCardsFragment>())
        assertEquals(1000.0, backend.payments().single().amount, 0.0)
    }

    /**
     * Opens the wallet list, picks the wallet by its label and taps the 3000 preset; it does not
     * tap submit.
     */
    private fun MainActivity.walletAmount(name: Int) {
        tap(getString(R.string.wallet))
        tap(R.id.topupMobileWallet)
        settle { top<MobileWalletFragment>() != null }
        tap(getString(name))
        settle { top<TopupAmountFragment>() != null }
        tap(3000.0.moneyToString(this))
    }

    /**
     * Runs one wallet top-up from amount to success; type is the backend's payment type and
     * success is the string resource the app shows when it succeeds.
     */
    private fun walletTopup(name: Int, type: String, success: Int) {
        deviceAt(16.8, 96.15)
        val main = openTopup()
        main.walletAmount(name)
        // The account number is typed after the amount and is recorded on the payment.
        main.top<TopupAmountFragment>()!!.requireView().findViewById<EditText>(R.id.enterAccountNumber).setText("09400000001")
        main.tap(R.id.enterTopupAmountSubmit)
        settle { main.shows(main.getString(success)) }
        val payment = backend.payments().single()
        assertEquals(listOf(type, me, 3000.0, "09400000001"), listOf(payment.type, payment.msisdn, payment.amount, payment.account))
        // The upload happens after the success screen appears, so the test waits for it.
        settle { backend.locations().isNotEmpty() }
        main.tap(R.id.dismissButton)
        // The dismiss button closes both the wallet list and the amount screen.
        settle { main.top<MobileWalletFragment>() == null && main.top<TopupAmountFragment>() == null }
    }

    @Test
    fun waveMoneyTopup() = walletTopup(R.string.topup_waveMoney, "wavemoney", R.string.topup_waveMoney_success)

    @Test
    fun saiSaiPayTopup() = walletTopup(R.string.topup_sai_sai_pay, "saisaipay", R.string.topup_SaiSaiPay_success)

    @Test
    fun onePayTopup() = walletTopup(R.string.topup_one_pay, "onepay", R.string.topup_Onepay_success)

    @Test
    fun walletNeedsAnAccountNumber() {
        val main = openTopup()
        main.walletAmount(R.string.topup_waveMoney)
        main.tap(R.id.enterTopupAmountSubmit)
        val account = main.top<TopupAmountFragment>()!!.requireView().findViewById<EditText>(R.id.enterAccountNumber)
        // Submitting with no account number puts this error on the account field.
        assertEquals("Please fill your account number", account.error?.toString())
        // One looper pass, so a request that was started would have reached the backend before the
        // check.
        settle { true }
        assertTrue(backend.payments().isEmpty())
    }

    @Test
    fun paidOkDollarPageTopsUpAndTheTabShowsTheBalance() {
        // Makes the backend's OK Dollar page report the payment as paid.
        backend.okDollarPaidForTests = true
        // ShadowPostingWebView posts the app's form to this URL, follows the redirects and passes
        // the final URL to the page's WebViewClient.
        Config.okDollarEndPoint = backend.url() + "okdollar/payment"
        deviceAt(16.8, 96.15)
        val main = openTopup()
        // For OK Dollar, the preset tap alone leads to the result; no submit tap follows.
        main.walletAmount(R.string.topup_ok)
        settle { main.shows(main.getString(R.string.topup_topupOk_success)) }
        // 5000 to start plus 3000 paid gives 8000.
        assertEquals(8000.0, backend.account(me).currentBalance, 0.0)
        settle { backend.locations().isNotEmpty() }
        main.tap(R.id.dismissfailButton)
        // The tab's balance now shows the new 8000.
        settle { main.top<MobileWalletFragment>() == null && main.shows(8000.0.moneyToString(main)) }
    }

    @Test
    fun unpaidOkDollarPageShowsTheFailure() {
        Config.okDollarEndPoint = backend.url() + "okdollar/payment"
        val main = openTopup()
        main.walletAmount(R.string.topup_ok)
        settle { main.shows(main.getString(R.string.topup_topupOk_failed)) }
        // The payment is still recorded, but not as paid, and the balance stays 5000.
        assertFalse(backend.payments().single().paid)
        assertEquals(5000.0, backend.account(me).currentBalance, 0.0)
    }

    @Test
    fun getPayOverTheCounterCreatesAnOrderAndShowsIt() {
        val main = openTopup()
        // Opens the amount screen directly for this type, without going through the tab's options.
        main.navigateToTopupAmount(TopupType.GET_OTC)
        settle { main.top<TopupAmountFragment>() != null }
        main.tap(3000.0.moneyToString(main))
        main.tap(R.id.enterTopupAmountSubmit)
        settle { main.top<GetOtcSuccessFragment>() != null }

        val order = backend.payments().single()
        // The order carries the account 09400000001, though no account number is typed in this
        // flow.
        assertEquals(listOf("getpay", me, 3000.0, "09400000001"), listOf(order.type, order.msisdn, order.amount, order.account))
        val shown = main.top<GetOtcSuccessFragment>()!!.requireView()
        // The success screen shows customer, phone, the backend's reference and the amount,
        // checked in that order.
        assertEquals(listOf(me, "09400000001", order.reference, 3000.0.moneyToString(main)),
            listOf(R.id.tvCustomerIdGetOtcSuccess, R.id.tvPhoneNumberGetOtcSuccess, R.id.tvMerchantRefGetOtcSuccess, R.id.tvAmountGetOtcSuccess)
                .map { shown.findViewById<TextView>(it).text.toString() })
        // The backend also sends a notification that names the order's reference.
        settle { backend.account(me).notifications.any { order.reference in it.text } }
    }

    @Test
    fun getPayOrderWithAWrongSignFails() {
        // With a key other than the merchant's, the order request fails and no payment is stored.
        Config.getpayOtcSecretKey = "not-the-merchant-key"
        val main = openTopup()
        main.navigateToTopupAmount(TopupType.GET_OTC)
        settle { main.top<TopupAmountFragment>() != null }
        // Submits with the prefilled amount.
        main.tap(R.id.enterTopupAmountSubmit)
        settle { main.shows(main.getString(R.string.topup_getPayOtc_fail)) }
        assertTrue(backend.payments().isEmpty())
    }

    @Test
    fun onGoOpensTheBrowserWithTheAmountAndMsisdn() {
        val main = openTopup()
        main.navigateToTopupAmount(TopupType.ON_GO)
        settle { main.top<TopupAmountFragment>() != null }
        // For OnGo, the preset tap alone opens the browser.
        main.tap(3000.0.moneyToString(main))
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.data.toString().startsWith(Config.ongoEndpoint))
        // The amount is sent in Double's text form, so 3000 appears as "3000.0".
        assertEquals(listOf("3000.0", me), listOf("amount", "msisdn").map { browser.data!!.getQueryParameter(it) })
    }
}
