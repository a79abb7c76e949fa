/*
 * Shows the top-up amount screen for one top-up type and starts the payment that fits that type.
 * The type arrives as a fragment argument set by getInstance and is read in onCreate. onStart and
 * onLanguageChanged combine the preset amounts with the help info's minimum amount, and
 * onTopupAmountsReceived turns them into a RecyclerView list. Picking or entering an amount goes
 * through onAmountSelected, which checks the minimum and then either navigates to another payment
 * screen or calls one of the topupWith methods. Every Rx subscription is added to the shared
 * disposable so it ends with the fragment.
 */
package com.selsalix.amara.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.ccpp.my2c2psdk.cores.My2c2pSDK
import com.google.android.gms.location.LocationServices
import com.google.gson.GsonBuilder
import com.selsalix.amara.Config
import com.selsalix.amara.R
import com.selsalix.amara.api.Api
import com.selsalix.amara.api.ErrorResponse
import com.selsalix.amara.model.GetPayOtcRequest
import com.selsalix.amara.model.GetPayOtcSuccessNotiRequest
import com.selsalix.amara.model.LatLong
import com.selsalix.amara.model.TopupAmount
import com.selsalix.amara.model.TopupOnepayRequest
import com.selsalix.amara.model.TopupSaiSaiPayRequest
import com.selsalix.amara.model.TopupWaveMoneyRequest
import com.selsalix.amara.ui.adapter.DelegateAdapter
import com.selsalix.amara.ui.adapter.EnterTopupAmountDisplayableItem
import com.selsalix.amara.ui.adapter.EnterTopupAmountGetOtcDisplayableItem
import com.selsalix.amara.ui.adapter.EnterTopupAmountOnepayDisplayableItem
import com.selsalix.amara.ui.adapter.EnterTopupAmountSaiSaiPayDisplayableItem
import com.selsalix.amara.ui.adapter.EnterTopupAmountWaveMoneyDisplayableItem
import com.selsalix.amara.ui.adapter.ListEndDisplayableItem
import com.selsalix.amara.ui.adapter.SmallTitleDisplayableItem
import com.selsalix.amara.ui.adapter.TopupAmountDisplayableItem
import com.selsalix.amara.ui.fragment.TopupFragment.TopupType
import com.selsalix.amara.utilities.GetPayServiceUtils
import com.selsalix.amara.utilities.attachProgressInterface
import com.selsalix.amara.utilities.moneyToString
import com.selsalix.amara.viewmodel.SupportViewModel
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.fragment_topup_amounts.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One instance handles a single TopupType, and the choice of list items, callbacks and payment
 * call all branch on type.
 */
class TopupAmountFragment : BaseFragment() {

    override val layoutId = R.layout.fragment_topup_amounts
    override val isResizable = true
    /**
     * A single adapter is reused, and each rebuild clears it before adding the new items.
     */
    private val adapter = DelegateAdapter()
    /**
     * Set from the arguments in onCreate, so reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var type: TopupType
    /**
     * These four fields point at the entry item currently in the list, so that tapping a preset
     * amount can prefill it; only the field matching type is ever set.
     */
    private var waveMoneyTopupItem: EnterTopupAmountWaveMoneyDisplayableItem? = null
    private var getOtcTopupItem: EnterTopupAmountGetOtcDisplayableItem? = null
    private var saiSaiPayTopupItem: EnterTopupAmountSaiSaiPayDisplayableItem? = null
    private var onePayTopupItem: EnterTopupAmountOnepayDisplayableItem? = null

    /**
     * Checked and set by topupWithGetOtc, and cleared in both of its result callbacks.
     */
    private var isProcessing : Boolean = false

    /**
     * Scoped to the activity, so the help info is shared with other fragments of the same
     * activity; activity!! throws if this is first read while detached.
     */
    private val supportViewModel by lazy {
        ViewModelProviders.of(activity!!).get(SupportViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every ErrorResponse published by Api is shown as a failure dialog for as long as this
        // fragment's disposable is alive.
        Api.errorSubject.subscribe(this::onError, Throwable::printStackTrace).addTo(disposable)
        // The arguments must hold the enum name stored by getInstance; a missing key fails on !!
        // and an unknown name fails in valueOf.
        type = TopupType.valueOf(arguments!!.getString(KEY_TYPE)!!)
        // This when lists every TopupType case and is used as a value, so adding a constant to
        // TopupType will not compile until a title is added here.
        val title = when (type) {
            TopupType.ONE_TWO_THREE -> getString(R.string.topup_topupWithOneTwoThree)
            TopupType.CARD -> getString(R.string.topup_topupWithCard)
            TopupType.WAVE_MONEY -> getString(R.string.topup_topupWithWaveMoney)
            TopupType.OK -> getString(R.string.topup_topupOk)
            TopupType.ON_GO -> getString(R.string.topup_topupWithOnGo)
            TopupType.GET_OTC -> getString(R.string.topup_topupAtGETCounter)
            TopupType.SAI_SAI_PAY -> getString(R.string.topup_topupWithSaiSaiPay)
            TopupType.ONE_PAY -> getString(R.string.topup_topupWithOnepay)
        }
        setToolbarItems(R.drawable.ic_up_arrow, title)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The recycler view comes from the synthetic view binding of fragment_topup_amounts, so it
        // is only reachable after the view is created.
        topupAmountsRecycler.adapter = adapter
        topupAmountsRecycler.layoutManager = LinearLayoutManager(context)
    }

    override fun onStart() {
        super.onStart()
        // combineLatest emits once both sources have emitted and again on each later emission of
        // either, so the list can be rebuilt more than once while the screen is visible.
        Observables
            .combineLatest(TopupAmount.getAll(appService), supportViewModel.fetchHelpInfo(appService))
            .subscribe({ (topupAmounts, helpInfo) ->
                onTopupAmountsReceived(topupAmounts, helpInfo.minTopupAmount)
            }, {
                // On failure the list is not built; the error is printed and hide() is called.
                hide()
                it.printStackTrace()
            }).addTo(disposable)
    }

    /**
     * Rebuilds the whole list from scratch: a title, one item per preset amount, a second title,
     * one free-entry item matching type, and an end spacer.
     */
    private fun onTopupAmountsReceived(data: List<Int>, minTopupAmount: Long) {
        adapter.clear()
        adapter.add(SmallTitleDisplayableItem(getString(R.string.topup_selectAmount)))
        adapter.addAll(data.map {
            // Wallet-style types get a prefill callback, so tapping a preset only fills the entry
            // field and the user still has to supply an account or phone number; other types go
            // straight to onAmountSelected. All of these functions take (Long, String), which lets
            // one item type accept any of them.
            val onAmountReceiver = when (type) {
                TopupType.WAVE_MONEY -> ::onWaveMoneyAmountPrefill
                TopupType.GET_OTC -> ::onGETAmountPrefill
                TopupType.SAI_SAI_PAY -> ::onSaiSaiPayAmountPrefill
                TopupType.ONE_PAY -> ::onOnepayAmountPrefill
                else -> ::onAmountSelected
            }
            // The preset is passed as a Double along with the minimum, so the item itself receives
            // the threshold.
            TopupAmountDisplayableItem(it.toDouble(), minTopupAmount, onAmountReceiver)
        })
        adapter.add(SmallTitleDisplayableItem(getString(R.string.topup_enterAmount)))
        // For wallet types the entry item is kept in a field and its callback adds the second
        // value; other types use the two-argument onAmountSelected, which passes an empty account
        // number.
        when (type) {
            TopupType.WAVE_MONEY -> {
                waveMoneyTopupItem = EnterTopupAmountWaveMoneyDisplayableItem(minTopupAmount) { amount, accountNumber ->
                    onAmountSelected(minTopupAmount, amount, accountNumber)
                }
                adapter.add(waveMoneyTopupItem!!)
            }
            TopupType.GET_OTC -> {
                getOtcTopupItem = EnterTopupAmountGetOtcDisplayableItem(minTopupAmount) { amount, phoneNumber ->
                    onAmountSelected(minTopupAmount, amount, phoneNumber)
                }
                adapter.add(getOtcTopupItem!!)
            }
            TopupType.SAI_SAI_PAY -> {
                saiSaiPayTopupItem = EnterTopupAmountSaiSaiPayDisplayableItem(minTopupAmount) { amount, accountNumber ->
                    onAmountSelected(minTopupAmount, amount, accountNumber)
                }
                adapter.add(saiSaiPayTopupItem!!)
            }
            TopupType.ONE_PAY -> {
                onePayTopupItem = EnterTopupAmountOnepayDisplayableItem(minTopupAmount) { amount, accountNumber ->
                    onAmountSelected(minTopupAmount, amount, accountNumber)
                }
                adapter.add(onePayTopupItem!!)
            }
            else -> adapter.add(EnterTopupAmountDisplayableItem(minTopupAmount) { onAmountSelected(minTopupAmount, it) })
        }
        // The end spacer gets 20, and the spacer type decides how that number is used.
        adapter.add(ListEndDisplayableItem(20))
    }

    /**
     * minAmount is ignored here, and nothing happens if the Wave entry item has not been built
     * yet.
     */
    internal fun onWaveMoneyAmountPrefill(minAmount: Long, amount: String) {
        waveMoneyTopupItem?.setAmountPrefill(amount)
    }
    internal fun onGETAmountPrefill(minAmount: Long, amount: String) {
        getOtcTopupItem?.setAmountPrefill(amount)
    }
    internal fun onSaiSaiPayAmountPrefill(minAmount: Long, amount: String) {
        saiSaiPayTopupItem?.setAmountPrefill(amount)
    }
    internal fun onOnepayAmountPrefill(minAmount: Long, amount: String) {
        onePayTopupItem?.setAmountPrefill(amount)
    }

    /**
     * Used by the preset items and the plain entry item, neither of which has an account number.
     */
    internal fun onAmountSelected(minAmount: Long, amount: String) {
        onAmountSelected(minAmount, amount, "")
    }

    /**
     * Parses the amount, enforces the minimum, then dispatches on type. Wallet types do nothing at
     * all when accountNumber is empty.
     */
    private fun onAmountSelected(minAmount: Long, amount: String, accountNumber: String) {
        // Text that does not parse returns silently with no message. For example, with minAmount
        // 1000, "5000" continues, "500" shows the minimum-amount error and "abc" does nothing.
        if ((amount.toDoubleOrNull() ?: return) >= minAmount) {
            when (type) {
                TopupType.ONE_TWO_THREE -> {
                    navigateTo2C2P(amount, My2c2pSDK.PaymentOption.ONE_TWO_THREE)
                }
                TopupType.CARD -> navigateTo2C2P(amount, My2c2pSDK.PaymentOption.CREDIT_CARD)
                TopupType.OK -> navigateToTopupOk(amount)
                TopupType.ON_GO -> navigateToTopupOnGo(amount)
                TopupType.WAVE_MONEY -> {
                    // An empty account number, which is what the preset path supplies, skips the
                    // call with no feedback.
                    if (accountNumber.isNotEmpty())
                        topupWithWaveMoney(amount, accountNumber)
                }
                TopupType.GET_OTC -> {
                    // The GET_OTC request needs the profile's phone number and customer id, so the
                    // profile is fetched first and its customerId is passed on as the login name.
                    appService.getProfile()
                        .subscribe({ profile ->
                            topupWithGetOtc(amount, profile.phoneNumber.toString(), profile.customerId.toString())
                        }, Throwable::printStackTrace).addTo(disposable)
                }
                TopupType.SAI_SAI_PAY -> {
                    if (accountNumber.isNotEmpty())
                        topupWithSaiSaiPay(amount, accountNumber)
                }
                TopupType.ONE_PAY -> {
                    if (accountNumber.isNotEmpty())
                        topupWithOnepay(amount, accountNumber)
                }
            }
        } else {
            // The minimum is formatted as money in the current context's locale before it goes
            // into the error string; context!! requires the fragment to be attached.
            val amountFormatted = minAmount.toDouble().moneyToString(context!!)
            onGlobalError(ErrorResponse(emptyList(), getString(R.string.error_topup_minAmount, amountFormatted)))
        }
    }

    /**
     * After a successful top-up this starts a best-effort location upload and shows the success
     * dialog at the same time, without waiting for the location.
     */
    private fun topupWithWaveMoney(amount: String, accountNumber: String) {
        appService.topupWaveMoney(TopupWaveMoneyRequest(amount, accountNumber))
            .attachProgressInterface(this).subscribe(
                { it ->

                    val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context!!)
                    // lastLocation is asynchronous; its listener may run after the dialog is
                    // shown, and a location failure only skips the upload.
                    fusedLocationProviderClient.lastLocation
                        .addOnSuccessListener { location ->
                            // Got last known location. In some rare situations this can be null.
                            if (location == null) return@addOnSuccessListener
                            val latLong = LatLong(location.latitude.toString(), location.longitude.toString())
                            appService.uploadLatLong(latLong).subscribe(
                                {
                                }, Throwable::printStackTrace
                            ).addTo(disposable)
                        }
                    // Dismissing the dialog returns to the back-stack entry named
                    // "MobileWalletFragment".
                    showSuccessDialog(
                        resources.getString(R.string.topup_waveMoney_success),
                        { navigateBack("MobileWalletFragment") }
                    )
                },
                Throwable::printStackTrace
            ).addTo(disposable)
    }
    /**
     * Builds and signs an order request, creates the order, and on the expected response code
     * uploads the location, pushes a notification, clears the back stack and opens the success
     * screen.
     */
    private fun topupWithGetOtc(amount: String, phoneNumber: String, loginName: String) {
        val getPayOtcRequest = GetPayOtcRequest()
        // The amount text is reformatted by GetPayServiceUtils before it is placed in the request.
        getPayOtcRequest.amount = GetPayServiceUtils.convertAmountFormat(amount)
        getPayOtcRequest.callbackUrl = "https://payments.example/cllback"
        getPayOtcRequest.channelCode = "1002"
        getPayOtcRequest.currencyCode = 104
        getPayOtcRequest.expired = 3600
        getPayOtcRequest.language = "en"
        getPayOtcRequest.merchantCode =  Config.getpayMerchantCode
        // The trade number is the login name followed by a generated extension, and the login name
        // is also sent as the remark.
        getPayOtcRequest.merchantTradeNo=  loginName + GetPayServiceUtils.generateTradeNoExtension()
        getPayOtcRequest.method = "get.payment.create"
        getPayOtcRequest.nonceStr = "EXAMPLE-SELF-CARE-ANDROID"
        getPayOtcRequest.otcMerchantCode = Config.otcMerchantCode
        getPayOtcRequest.phoneNumber = phoneNumber
        getPayOtcRequest.remark = loginName
        getPayOtcRequest.signType = "HmacSHA1"
        getPayOtcRequest.version = "1.0"
        // The signature is computed over the request's fields, so it must stay after every field
        // assignment; a field changed later would no longer match the signature.
        getPayOtcRequest.sign = GetPayServiceUtils.generateSign(getPayOtcRequest)

        // Only create the payment order when no request is already in flight
        if (isProcessing == false) {
            // This call and the other topup calls go through attachProgressInterface(this), which
            // ties them to this fragment's progress display.
            getpayAppService.createPaymentOrder(getPayOtcRequest)
                .attachProgressInterface(this).subscribe(
                    {
                        // Cleared before the response code is checked, so a non-matching code also
                        // allows a new attempt.
                        isProcessing = false
                        // Only this exact response code counts as success; any other code shows
                        // the failure dialog.
                        if (it.code == 17033) {
                            val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context!!)
                            fusedLocationProviderClient.lastLocation
                                .addOnSuccessListener { location ->
                                    // Got last known location. In some rare situations this can be null.
                                    if (location == null) return@addOnSuccessListener
                                    val latLong = LatLong(location.latitude.toString(), location.longitude.toString())
                                    appService.uploadLatLong(latLong).subscribe(
                                        {
                                        }, Throwable::printStackTrace
                                    ).addTo(disposable)
                                }
                            // Date takes epoch milliseconds, so submitTime and expiredTime are
                            // treated as milliseconds, formatted in English with a 12-hour clock.
                            val ds: String = SimpleDateFormat("dd-MMM-yyyy hh:mm", Locale.ENGLISH).format(Date(it.submitTime))
                            val dd: String = SimpleDateFormat("dd-MMM-yyyy hh:mm", Locale.ENGLISH).format(Date(it.expiredTime))
                            val noti = GetPayOtcSuccessNotiRequest(amount, loginName, ds, dd, it.orderId)
                            // Only failures of this notification push are handled, by printing
                            // them; the navigation below does not wait for it.
                            appService.pushNotiForGetOtcSuccess(noti).subscribe(
                                {
                                }, Throwable::printStackTrace
                            )
                            // The count is read once and one popBackStack is issued per entry. The
                            // pops are asynchronous, so the loop does not re-read the count.
                            var backCount = fragmentManager!!.backStackEntryCount
                            while (backCount > 0) {
                                fragmentManager?.popBackStack()
                                --backCount
                            }

                            // These keys and values are what navigateToGetOtcSuccess receives;
                            // expiry is the order's expiredTime in milliseconds.
                            val args = Bundle()
                            args.putString("customer_id", loginName)
                            args.putString("phone_number", phoneNumber)
                            args.putString("merchant_ref", it.orderId)
                            args.putString("amount", amount)
                            args.putLong("expiry", it.expiredTime) //ms
                            navigateToGetOtcSuccess(args)
                        } else {
                            showFailureDialog(
                                resources.getString(R.string.topup_getPayOtc_fail),
                                { navigateBack("MobileWalletFragment") }
                            )
                        }
                    },
                    {
                        // A network or parsing error clears the flag and shows the same failure
                        // dialog as a non-matching code.
                        isProcessing = false
                        it.printStackTrace()
                        showFailureDialog(
                            resources.getString(R.string.topup_getPayOtc_fail),
                            { navigateBack("MobileWalletFragment") }
                        )
                    }
                ).addTo(disposable)
        }
        // Runs whether or not an order was started, so a second call while one is in flight finds
        // the flag set and sends nothing.
        isProcessing = true
    }
    /**
     * Follows the same sequence as topupWithWaveMoney: request, then a location upload and a
     * success dialog on success, and errors are only printed.
     */
    private fun topupWithSaiSaiPay(amount: String, accountNumber: String) {
        appService.topupSaiSaiPay(TopupSaiSaiPayRequest(amount, accountNumber))
            .attachProgressInterface(this).subscribe(
                {
                    val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context!!)
                    fusedLocationProviderClient.lastLocation
                        .addOnSuccessListener { location ->
                            // Got last known location. In some rare situations this can be null.
                            if (location == null) return@addOnSuccessListener
                            val latLong = LatLong(location.latitude.toString(), location.longitude.toString())
                            appService.uploadLatLong(latLong).subscribe(
                                {
                                }, Throwable::printStackTrace
                            ).addTo(disposable)
                        }
                    showSuccessDialog(
                        resources.getString(R.string.topup_SaiSaiPay_success),
                        { navigateBack("MobileWalletFragment") }
                    )
                },
                Throwable::printStackTrace
            ).addTo(disposable)
    }
    /**
     * Same sequence as topupWithSaiSaiPay, using the ONE_PAY request type and success string.
     */
    private fun topupWithOnepay(amount: String, accountNumber: String) {
        appService.topupOnepay(TopupOnepayRequest(amount, accountNumber))
            .attachProgressInterface(this).subscribe(
                {
                    val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context!!)
                    fusedLocationProviderClient.lastLocation
                        .addOnSuccessListener { location ->
                            // Got last known location. In some rare situations this can be null.
                            if (location == null) return@addOnSuccessListener
                            val latLong = LatLong(location.latitude.toString(), location.longitude.toString())
                            appService.uploadLatLong(latLong).subscribe(
                                {
                                }, Throwable::printStackTrace
                            ).addTo(disposable)
                        }
                    showSuccessDialog(
                        resources.getString(R.string.topup_Onepay_success),
                        { navigateBack("MobileWalletFragment") }
                    )
                },
                Throwable::printStackTrace
            ).addTo(disposable)
    }

    /**
     * Serializes with serializeNulls, so null properties show up as explicit nulls instead of
     * being left out.
     */
    private fun getJsonFromObject(obj: Any?): String {
        val gson = GsonBuilder().serializeNulls().create()
        return gson.toJson(obj)
    }

    /**
     * Receives errors from Api.errorSubject and shows the server message with no dismiss action.
     */
    private fun onError(e: ErrorResponse) {
        showFailureDialog(e.message)
    }

    /**
     * Repeats the load from onStart so the list titles and entry items are rebuilt with strings in
     * the new locale.
     */
    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        Observables
            .combineLatest(TopupAmount.getAll(appService), supportViewModel.fetchHelpInfo(appService))
            .subscribe({ (topupAmounts, helpInfo) ->
                onTopupAmountsReceived(topupAmounts, helpInfo.minTopupAmount)
            }, {
                hide()
                it.printStackTrace()
            }).addTo(disposable)
    }

    companion object {

        private const val KEY_TYPE = "type"

        /**
         * Stores the enum name as a string argument so the type survives fragment recreation and
         * can be read back with valueOf in onCreate.
         */
        fun getInstance(type: TopupType) = TopupAmountFragment().apply {
            val bundle = Bundle().apply {
                putString(KEY_TYPE, type.name)
            }
            arguments = bundle
        }
    }
}
