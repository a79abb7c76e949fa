/*
 * Builds the home screen as a list of row displayers in a DelegateAdapter and fills it from the
 * activity-scoped HomeViewModel, ProfileViewModel and ShopViewModel. adapterRefresh first chooses
 * the rows from the stored login state: change-password, sub-app or balances rows when logged in,
 * and a login or registration row otherwise. Offer and advertisement rows are added in every case.
 * fetchItems then runs the view model loads whose subjects feed those row observables. Login,
 * reset-password, remind-password and fingerprint-login flows swap one row in place through the
 * adapter's replaceOnSuccess or by index assignment. Fingerprint login creates an AES key in the
 * Android Keystore, wraps an initialised cipher for FingerprintHandler1, and finishes in
 * onSuccess. EventBus subscribers handle top-up, buy, emergency-credit and auto-renew requests
 * coming from the rows.
 */
package com.selsalix.amara.ui.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.text.Html
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.glide.slider.library.SliderLayout
import com.selsalix.amara.CurrentPlanAutoRenewEvent
import com.selsalix.amara.PlanBuyEvent
import com.selsalix.amara.PlanTopupEmergencyEvent
import com.selsalix.amara.PlanTopupEvent
import com.selsalix.amara.Preferences
import com.selsalix.amara.R
import com.selsalix.amara.model.Advertisement
import com.selsalix.amara.model.Autorenew
import com.selsalix.amara.model.BasicOffer
import com.selsalix.amara.model.Carousel
import com.selsalix.amara.model.ChangePassword
import com.selsalix.amara.model.EmergencyCreditInformation
import com.selsalix.amara.model.LocationAgreement
import com.selsalix.amara.model.Login
import com.selsalix.amara.model.PromotionType
import com.selsalix.amara.model.PurchasePlan
import com.selsalix.amara.model.ReferralStatus
import com.selsalix.amara.model.RemindPassword
import com.selsalix.amara.model.ResetPassword
import com.selsalix.amara.model.SimId
import com.selsalix.amara.ui.activity.MainActivity
import com.selsalix.amara.ui.activity.ScannerActivity
import com.selsalix.amara.ui.activity.WebViewActivity
import com.selsalix.amara.ui.adapter.AdvertisementItemDisplayer
import com.selsalix.amara.ui.adapter.AdvertisementWrapperDisplayer
import com.selsalix.amara.ui.adapter.BalancesDisplayer
import com.selsalix.amara.ui.adapter.BioLoginDisplayer
import com.selsalix.amara.ui.adapter.ChangePasswordDisplayer
import com.selsalix.amara.ui.adapter.DelegateAdapter
import com.selsalix.amara.ui.adapter.GeneralOfferHeaderDisplayer
import com.selsalix.amara.ui.adapter.GeneralOffersItemDisplayer
import com.selsalix.amara.ui.adapter.GeneralOffersWrapperDisplayer
import com.selsalix.amara.ui.adapter.HomeHeaderDisplayer
import com.selsalix.amara.ui.adapter.ItemDisplayer
import com.selsalix.amara.ui.adapter.LoginDisplayer
import com.selsalix.amara.ui.adapter.OnlyYouOfferDisplayer
import com.selsalix.amara.ui.adapter.ProgressDisplayer
import com.selsalix.amara.ui.adapter.QrIconClick
import com.selsalix.amara.ui.adapter.ReferralDisplayer
import com.selsalix.amara.ui.adapter.RegistrationAlertDisplayer
import com.selsalix.amara.ui.adapter.RegistrationDisplayer
import com.selsalix.amara.ui.adapter.RemindPasswordDisplayer
import com.selsalix.amara.ui.adapter.ResetPasswordDisplayer
import com.selsalix.amara.ui.adapter.SpecialOfferDisplayer
import com.selsalix.amara.ui.adapter.SubAppDisplayer
import com.selsalix.amara.utilities.AuthenticateDelegate
import com.selsalix.amara.utilities.FingerprintHandler1
import com.selsalix.amara.utilities.LoginTutorial
import com.selsalix.amara.utilities.ProgressInterface
import com.selsalix.amara.utilities.TrackerUtils
import com.selsalix.amara.utilities.addSpan
import com.selsalix.amara.utilities.attachProgressInterface
import com.selsalix.amara.utilities.expiresToString
import com.selsalix.amara.utilities.millis
import com.selsalix.amara.utilities.loadUrl
import com.selsalix.amara.utilities.logError
import com.selsalix.amara.utilities.moneyToString
import com.selsalix.amara.utilities.showToast
import com.selsalix.amara.utilities.withProgress
import com.selsalix.amara.view.FloatingLabelEditText
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.view.RippleButton
import com.selsalix.amara.view.setCustomGridLayout
import com.selsalix.amara.viewmodel.HomeViewModel
import com.selsalix.amara.viewmodel.ProfileViewModel
import com.selsalix.amara.viewmodel.ShopViewModel
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.rxkotlin.addTo
import java.io.IOException
import java.net.URLDecoder
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.InvalidAlgorithmParameterException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import org.greenrobot.eventbus.Subscribe

/**
 * Implements AuthenticateDelegate so FingerprintHandler1, which receives `this`, can call
 * onSuccess back. Implements QrIconClick so the bio-login row can open the QR scanner through
 * onQrIconClick.
 */
class HomeFragment : FirstLevelFragment(), AuthenticateDelegate, QrIconClick {

    // Variable used for storing the key in the Android Keystore container
    private val KEY_NAME = "yourKey"
    /**
     * Assigned by initCipher and wrapped into cryptoObject; stays null until startBioRegister
     * reaches the key setup step.
     */
    private var cipher: Cipher? = null
    /**
     * Assigned only inside generateKey; initCipher dereferences it with !!, so generateKey has to
     * run first.
     */
    private var keyStore: KeyStore? = null
    private var keyGenerator: KeyGenerator? = null
    /**
     * Built from the initialised cipher and handed to FingerprintHandler1.startAuth.
     */
    private var cryptoObject: FingerprintManager.CryptoObject? = null
    /**
     * Looked up in startBioRegister on API 23 and later; used for the hardware check, the
     * enrollment check and starting authentication.
     */
    private var fingerprintManager: FingerprintManager? = null
    private var keyguardManager: KeyguardManager? = null
    /**
     * The "touch the sensor" prompt shown while fingerprint login runs. It is dismissed in
     * onSuccess or when no fingerprint is enrolled, and its Cancel button stops authentication.
     */
    private var fingerprintReqDialog: AlertDialog? = null

    /**
     * Received from BalancesDisplayer through setSlider, so resumeCircle can restart auto-cycling
     * after a purchase confirmation is cancelled.
     */
    private var sliderView: SliderLayout? = null
    /**
     * Kept on the fragment because a new BalancesDisplayer is built on every emission; the getter
     * and setter let each new row restore the tab that was last selected.
     */
    private var selectedTabIndex = 0

    override val layoutId = R.layout.fragment_home
    override val trackerScreenName = TrackerUtils.ScreenName.HOME

    /**
     * Receives plain displayers as well as observables of one displayer or of a list of displayers
     * through +=, so rows can change when a view model subject emits.
     */
    val adapter = DelegateAdapter(lifecycle = lifecycle)

    /**
     * Scoped to the activity, so every fragment of that activity shares this instance. Being lazy,
     * the first access must happen while the fragment is attached, or activity!! throws.
     */
    private val homeViewModel: HomeViewModel by lazy {
        ViewModelProviders.of(activity!!)[HomeViewModel::class.java]
    }

    private val profileViewModel: ProfileViewModel by lazy {
        ViewModelProviders.of(activity!!)[ProfileViewModel::class.java]
    }

    private val shopViewModel: ShopViewModel by lazy {
        ViewModelProviders.of(activity!!)[ShopViewModel::class.java]
    }

    /**
     * Wires the recycler and the pull-to-refresh, builds and loads the rows through
     * adapterRefresh, then subscribes to the two subjects that open popups. All subscriptions go
     * into disposable.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.homeRecycler).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.homeRecycler).setCustomGridLayout(adapter, 5)
        requireView().findViewById<SwipeRefreshLayout>(R.id.homeSwipeRefresh).setOnRefreshListener { pullRefresh() }
        adapterRefresh()

        // Reads the profile at the moment of emission. If it has not been fetched yet, the
        // agreement popup is skipped for that emission, and it is also skipped when the server
        // says not to display it or the user already agreed.
        homeViewModel.locationAgreementSubject.subscribe({ data ->
            val profile = profileViewModel.profileSubject.value
            if (profile != null && data.display && !profile.isAgreed) {
                showAgreementPopup(data)
            }
        }).addTo(disposable)

        // Each emission opens one dialog per offer, so a list of three offers opens three dialogs
        // stacked on top of each other.
        homeViewModel.onlyYouOffersSubject.subscribe { data ->
            for (item in data) {
                showOnlyYouOfferPopup(item)
            }
        }.addTo(disposable)

    }

    /**
     * Discards cached view holders, rebuilds the rows and then loads data. When a login is stored,
     * the profile is fetched first, and pullRefresh runs on both success and failure, so a failed
     * profile fetch never blocks the rest of the data.
     */
    override fun adapterRefresh() {
        requireView().findViewById<RecyclerView>(R.id.homeRecycler).recycledViewPool.clear()
        context?.let { setupItems(it, homeViewModel) }
        if (Preferences.loginPref.getValue(requireContext()) != null) {
            profileViewModel.fetchProfile(appService).subscribe({ pullRefresh() }, { pullRefresh() }).addTo(disposable)
        } else {
            pullRefresh()
        }

    }

    /**
     * Does nothing once the fragment is detached, because it needs a context. It is also the
     * pull-to-refresh handler and the callback after a successful purchase.
     */
    private fun pullRefresh() {
        context?.let { fetchItems(it, homeViewModel) }
    }

    /**
     * Collects one Completable per section. A logged-out user gets three loads (special offers,
     * general offers, advertisements), and a logged-in user gets those plus five account loads,
     * eight in all.
     */
    private fun fetchItems(context: Context, homeVm: HomeViewModel) {

        val tasks = mutableListOf<Completable>()

        if (Preferences.loginPref.getValue(context) != null) {
            tasks += homeVm.fetchBalances(appService)
            tasks += homeVm.fetchBasicOffer(appService)
            tasks += homeVm.fetchOnlyYouOffers(appService)
            tasks += homeVm.fetchReferralStatus(appService)
            tasks += homeVm.getLocationAgreement(appService)
        }

        tasks += homeVm.fetchSpecialOffers(appService)
        tasks += homeVm.fetchGeneralOffers(appService)
        tasks += homeVm.fetchAdvertisement(appService)

        // merge subscribes to every task at once and completes when all of them complete. The
        // first error ends the merged task and disposes the rest, and it is only printed.
        // withProgress drives the swipe spinner for the whole batch.
        Completable.merge(tasks)
            .withProgress(requireView().findViewById<SwipeRefreshLayout>(R.id.homeSwipeRefresh), disposable)
            .subscribe({}, Throwable::printStackTrace)
            .addTo(disposable)
    }

    /**
     * Row order is: header, then the section that depends on login state, then special offers,
     * then advertisements. Rows are cleared first, so calling this again rebuilds the list instead
     * of appending to it.
     */
    private fun setupItems(context: Context, homeVm: HomeViewModel) {
        adapter.clear()
        adapter += getHeaderDisplayers(R.string.tab_home, true, adapter)

        // True when a login is stored, which means the user counts as signed in.
        val demoViewAdded = Preferences.loginPref.getValue(context) != null
        if (demoViewAdded) {
            // A forced password change replaces the whole account section with a single row. That
            // row can either submit a new password or skip straight to balances.
            if (Preferences.loginPref.getValue(context)!!.shouldChangePassword) {
                adapter += ChangePasswordDisplayer(
                    ::switchChangePasswordToBalances,
                    ::onPasswordChangeClick
                )
            } else {
                // Only the first balances value is used to pick the layout. If it has not emitted
                // yet, these rows are added only when it does, after the offer and advertisement
                // rows below have already been added.
                homeViewModel.balancesSubject.take(1).subscribe { balanceValue ->
                    val isSubApp = balanceValue.isSubapp
                    Log.d("balanceValue", isSubApp.toString())
                    // A sub-app account gets one SubAppDisplayer row. Otherwise four sections are
                    // added in this order: general offers, balances, referral and the registration
                    // alert.
                    if (isSubApp) {
                        adapter += getSubAppDisplayerSubject(homeVm)
                    } else {
                        adapter += getGeneralOffersDisplayerSubject(homeVm)
                        adapter += getBalancesDisplayerSubject(homeVm)
                        adapter += getReferralDisplayerSubject(homeVm)
                        adapter += getRegistrationAlertDisplayerSubject(profileViewModel)
                    }
                }

            }

        } else {
            // With no stored login, a registration in progress reopens the registration row; in
            // every other case the login row is shown.
            val displayer =
                if (Preferences.isResumingRegistration(context)) {
                    RegistrationDisplayer(
                        ::navigateToRegistration,
                        ::onRegistrationDemoClick
                    )
                } else {
                    LoginDisplayer(
                        ::onLoginClick,
                        ::onBioLoginClick,
                        ::onResetPasswordClick,
                        ::navigateToRegistration,
                        ::onDemoClick
                    )
                }
            adapter += displayer

        }
        adapter += getSpecialOffersDisplayerSubject(homeVm)
        adapter += getAdvertisementDisplayerSubject(homeVm)
    }

    /**
     * Maps each balances emission to a BalancesDisplayer with an empty offer list, reading the
     * customer type from the current profile.
     */
    private fun getBalancesDisplayerSubjectOld(homeVm: HomeViewModel): Observable<ItemDisplayer> {
        return homeVm.balancesSubject.map { BalancesDisplayer(activity!!,
            it,
            profileViewModel.profileSubject.value?.customerType,
            ::onPlanRefreshClick,
            mutableListOf(),
            ::onClickOffer,
            ::getSelectedTabIndex,
            ::setSelectedTabIndex,
            ::setSlider
        )
        }
    }

    /**
     * Emits an empty list while the referral is hidden and a single-row list when it is visible,
     * so the row appears and disappears with each status update.
     */
    private fun getReferralDisplayerSubject(homeVm: HomeViewModel): Observable<List<ItemDisplayer>> {
        return homeVm.referralStatusSubject.map { info ->
            mutableListOf<ItemDisplayer>().also {
                if (info.isVisible) {
                    it += ReferralDisplayer(activity!!, ::onClickRefer, info)
                }
            }
        }
    }

    /**
     * Each balances emission switches to basicOfferSubject, and each basic-offer emission builds a
     * new BalancesDisplayer. Both values are read with !!, so both subjects must hold a value by
     * then. The emitter owns the inner subscription, so disposing the row observable also disposes
     * it.
     */
    private fun getBalancesDisplayerSubject(homeVm: HomeViewModel): Observable<ItemDisplayer> {
        return Observable.create { emitter ->
            emitter.setDisposable(homeVm.balancesSubject.switchMap {
                homeVm.basicOfferSubject
            }.subscribe {
                emitter.onNext(
                    BalancesDisplayer(
                        activity!!,
                        homeVm.balancesSubject.value!!,
                        profileViewModel.profileSubject.value?.customerType,
                        ::onPlanRefreshClick,
                        homeVm.basicOfferSubject.value!!,
                        ::onClickOffer,
                        ::getSelectedTabIndex,
                        ::setSelectedTabIndex,
                        ::setSlider
                    )
                )
            })
        }
    }

    /**
     * Uses the same switch on balances and basic offers as the balances row, but only as a
     * trigger: every basic-offer emission produces a fresh SubAppDisplayer that carries no data.
     */
    private fun getSubAppDisplayerSubject(homeVm: HomeViewModel): Observable<ItemDisplayer> {
        return Observable.create { emitter ->
            emitter.setDisposable(homeVm.balancesSubject.switchMap {
                homeVm.basicOfferSubject
            }.subscribe {
                emitter.onNext(
                    SubAppDisplayer(activity!!)
                )
            })
        }
    }

    /**
     * Emits a one-row list with the fill-out alert when the profile still needs filling out, and
     * an empty list otherwise.
     */
    private fun getRegistrationAlertDisplayerSubject(profileVm: ProfileViewModel): Observable<List<ItemDisplayer>> {
        return profileVm.profileSubject.map { profile ->
            mutableListOf<ItemDisplayer>().also {
                if (profile.needToFillOut){
                    it.add(RegistrationAlertDisplayer(activity!!, ::onClickFillOutNow))
                }
            }
        }
    }

    /**
     * The header is inserted at index 0 only when at least one offer exists. Two offers give
     * [header, offer1, offer2], and an empty list gives no rows at all.
     */
    private fun getSpecialOffersDisplayerSubject(homeVm: HomeViewModel): Observable<List<ItemDisplayer>> {
        return homeVm.specialOffersSubject.map { data ->
            val specialOffers = data.map { SpecialOfferDisplayer(it, ::onSpecialOfferClick) }
            mutableListOf<ItemDisplayer>().also {
                it += specialOffers
                if (!it.isNullOrEmpty()) {
                    it.add(
                        0,
                        HomeHeaderDisplayer(getString(R.string.home_header_specialOffers))
                    )
                }
            }
        }
    }

    /**
     * The wrapper row is always present, even when it holds no items, but the "see more" header is
     * added only for a non-empty list. Three offers give [header, wrapper(3 items)], and none give
     * [wrapper(empty)].
     */
    private fun getGeneralOffersDisplayerSubject(homeVm: HomeViewModel): Observable<List<ItemDisplayer>> {
        return homeVm.generalOffersSubject.map { data ->
            val generalOffers = data.map { GeneralOffersItemDisplayer(it, activity!!, ::onSpecialOfferClick) }
            mutableListOf<ItemDisplayer>().also {
                it.add(GeneralOffersWrapperDisplayer(generalOffers))
                if (!data.isNullOrEmpty()) {
                    it.add(0, GeneralOfferHeaderDisplayer(getString(R.string.home_header_generalOffers), ::seeMoreClick))
                }
            }
        }
    }

    /**
     * Same layout as special offers: a header is added at index 0 only when there are offers,
     * followed by one row per offer.
     */
    private fun getOnlyYouOffersDisplayerSubject(homeVm: HomeViewModel): Observable<List<ItemDisplayer>> {
        return homeVm.onlyYouOffersSubject.map { data  ->
            val onlyYouOffers = data.map { OnlyYouOfferDisplayer(it, ::onSpecialOfferClick) }
            mutableListOf<ItemDisplayer>().also {
                it += onlyYouOffers
                if (!it.isNullOrEmpty()) {
                    it.add(
                        0,
                        HomeHeaderDisplayer(getString(R.string.home_header_onlyyouOffers))
                    )
                }
            }
        }
    }

    /**
     * Swiping between ads is enabled only with more than one ad: one ad gives false, two give
     * true. The wrapper row is always added, and the header only when the list is non-empty.
     */
    private fun getAdvertisementDisplayerSubject(homeVm: HomeViewModel): Observable<List<ItemDisplayer>> {
        return homeVm.advertisementSubject.map { data  ->
            var isAllowPagerScrollable = data.size > 1
            val advertisement = data.map { AdvertisementItemDisplayer(it, isAllowPagerScrollable, activity!!, ::onAdvertisementClick) }
            mutableListOf<ItemDisplayer>().also {
                it.add(AdvertisementWrapperDisplayer(advertisement))
                if (!data.isNullOrEmpty()) {
                    it.add(0, HomeHeaderDisplayer(getString(R.string.home_header_advertisements)))
                }
            }
        }
    }

    /**
     * Handler for the general-offers header; moves the activity to the shop tab.
     */
    private fun seeMoreClick() {
        setActivityState(MainActivity.State.SHOP)
    }

    /**
     * Passed to BalancesDisplayer as a function reference so a rebuilt row can read the last
     * selected tab.
     */
    private fun getSelectedTabIndex(): Int {
        return selectedTabIndex
    }

    /**
     * Passed to BalancesDisplayer so a tab change survives the next time the row is rebuilt.
     */
    private fun setSelectedTabIndex(index: Int) {
        selectedTabIndex = index
    }

    /**
     * Asks for confirmation with the plan title and formatted price. Confirming starts the chain
     * of block check, balance check and purchase. Cancelling restarts the slider through
     * resumeCircle.
     */
    private fun onClickOffer(offer: BasicOffer) {
        val title = requireContext().getString(R.string.dialog_purchaseConfirmation)
        val message = requireContext().getString(
            R.string.dialog_purchaseConfirmation_message,
            offer.plan.title,
            offer.plan.price.moneyToString(requireContext())
        )
        val positiveButtonText = requireContext().getString(R.string.general_confirm)
        val negativeButtonText = requireContext().getString(R.string.general_cancel)

        showConfirmDialog(
            title,
            message,
            positiveButtonText,
            negativeButtonText,
            onClickPositive = { checkAccountBlockStatus(offer) },
            onClickNegative = { resumeCircle() }
        )
    }

    /**
     * Stores the slider handed up by BalancesDisplayer; the last call wins.
     */
    private fun setSlider(slider: SliderLayout) {
        sliderView = slider
    }

    /**
     * Once the status request completes, reads the latest status from the subject. A null status
     * does nothing, a blocked account shows the server message, and any other status goes on to
     * the balance check. Errors are only printed.
     */
    private fun checkAccountBlockStatus(offer: BasicOffer) {
        homeViewModel.checkAccountBlockStatus(appService)
            .attachProgressInterface(this)
            .subscribe({
                val accountBlockStatus = homeViewModel.accountBlockStatusSubject.value

                accountBlockStatus?.run {
                    if (isBlock) {
                        showAccountBlockDialog(message)
                    } else {
                        checkBalanceEnough(offer)
                    }
                }

            }, { it.printStackTrace() })
            .addTo(disposable)
    }

    /**
     * Plain message dialog with a single OK button that has no action.
     */
    private fun showAccountBlockDialog(message: String) {
        AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .create()
            .show()
    }

    /**
     * Main balance and wallet are added together and compared inclusively with the price. For
     * example, 30 + 20 against a price of 50 buys the plan, while a price of 51 shows the top-up
     * prompt. With no balances loaded, nothing happens.
     */
    private fun checkBalanceEnough(offer: BasicOffer) {
        homeViewModel.balancesSubject.value?.run {
            if (currentBalance + walletBalance >= offer.plan.price) {
                purchasePlan(offer.plan.id)
            } else {
                showPopupNotEnoughMoney()
            }
        }
    }

    /**
     * Progress is shown through this fragment's ProgressInterface. On success the message dialog
     * gets pullRefresh as its callback; errors are only printed.
     */
    private fun purchasePlan(planId: Long) {
        shopViewModel.purchasePlan(appService, PurchasePlan(planId, false))
            .attachProgressInterface(this)
            .subscribe({
                val title = resources.getString(R.string.plan_purchase_success)
                showSuccessDialog(title, ::pullRefresh)
            }, { it.printStackTrace() })
            .addTo(disposable)
    }

    /**
     * The positive button leads to the top-up tab; the negative button has no action.
     */
    private fun showPopupNotEnoughMoney() {
        val title = resources.getString(R.string.dialog_notEnoughMoney_title)
        val message = resources.getString(R.string.dialog_notEnoughMoney_message)
        val positive = resources.getString(R.string.tab_topup)
        val negative = resources.getString(R.string.dialog_notEnoughMoney_negativeButton)
        showConfirmDialog(title, message, positive, negative, onClickPositive = {
            setActivityState(
                MainActivity.State.TOPUP
            )
        })
    }

    /**
     * Does nothing when no slider has been handed over yet.
     */
    fun resumeCircle() {
        sliderView?.startAutoCycle()
    }

    /**
     * The dialog text comes from the server's referral status; the positive button is handled by
     * HomeFragmentOnClickRefer1, which receives this fragment.
     */
    private fun onClickRefer(info: ReferralStatus) {
        val title = requireContext().getString(R.string.referral_title_invite_dialog)
        val message = info.message
        val positiveButtonText = requireContext().getString(R.string.referral_button_invite_friend)
        showAlertDialog(title, message, positiveButtonText, HomeFragmentOnClickRefer1(this))
    }

    /**
     * While attached, the host is cast to MainActivity, so this requires that activity as host.
     * The profile route is opened through its navigate method, and navigateToProfile is used when
     * no activity is attached.
     */
    private fun onClickFillOutNow() {
        if (activity != null) {
            (activity as MainActivity).navigate("more/profile", null)
        } else {
            navigateToProfile()
        }
    }

    /**
     * The dialog cannot be dismissed by back or by touching outside, so Agree is the only way out.
     * Agree opens the profile and then closes the dialog.
     */
    private fun showAgreementPopup(data: LocationAgreement) {
        val view = View.inflate(requireContext(), R.layout.layout_agreement_dialog, null)
        val dialog = androidx.appcompat.app.AlertDialog.Builder(requireContext()).setView(view).show()
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)

        view.findViewById<FontAwareTextView>(R.id.tvTitle).text = data.title

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The text arrives URL-encoded: "+" becomes a space and %xx sequences are decoded as
            // UTF-8 before the HTML is parsed. A malformed % sequence makes URLDecoder throw.
            view.findViewById<FontAwareTextView>(R.id.tvDescription).text = Html.fromHtml(URLDecoder.decode(data.text, "UTF-8"), Html.FROM_HTML_MODE_LEGACY)
        } else {
            view.findViewById<FontAwareTextView>(R.id.tvDescription).text = Html.fromHtml(URLDecoder.decode(data.text, "UTF-8"))
        }
        Log.d("Testing", URLDecoder.decode(data.text, "UTF-8"))

        dialog.setView(view)

        view.findViewById<RippleButton>(R.id.btnAgree).setOnClickListener {
            onClickFillOutNow()
            dialog.cancel()
        }
    }

    /**
     * Unlike the agreement dialog, this one can be dismissed freely. Buy opens the offer's detail
     * the same way a carousel tap does.
     */
    private fun showOnlyYouOfferPopup(item: Carousel) {
        val view = View.inflate(requireContext(), R.layout.layout_only_you_offer_dialog, null)
        val dialog = androidx.appcompat.app.AlertDialog.Builder(requireContext()).setView(view).show()
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)

        view.findViewById<FontAwareTextView>(R.id.offerDescription).text = item.subtitle
        view.findViewById<ImageView>(R.id.offerImage).loadUrl(item.image, true)

        Log.d("Testing", item.subtitle)

        dialog.setView(view)

        view.findViewById<RippleButton>(R.id.btnBuy).setOnClickListener {
            onSpecialOfferClick(item)
            dialog.cancel()
        }
    }

    /**
     * Re-fetches balances only while attached, and logs when the request is subscribed. Rows and
     * the auto-renew flow use it as their refresh action.
     */
    private fun onPlanRefreshClick() {
        if (context !=null) {
            homeViewModel.fetchBalances(appService)
                    .doOnSubscribe {
                        logError("onPlanRefreshClick")
                    }
                    .subscribe({}, Throwable::printStackTrace)
        }
    }

    /**
     * Opens the in-app browser with the "URL" extra only when the advertisement has a URL; tapping
     * an ad without one does nothing.
     */
    private fun onAdvertisementClick(advertisement: Advertisement){
        if (advertisement.url !== null){
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("URL", advertisement.url)
            startActivity(intent)
        }
    }

    /**
     * Plan and device promotions fetch their details with the swipe spinner showing, then navigate
     * to the matching screen. Any other promotion type is ignored.
     */
    private fun onSpecialOfferClick(item: Carousel) {
        when (item.type) {
            PromotionType.Plan -> {
                appService.getPlan(item.id)
                    .withProgress(requireView().findViewById<SwipeRefreshLayout>(R.id.homeSwipeRefresh), disposable)
                    .subscribe({
                        navigateToPlan(it.id, it.title, it)
                    }, Throwable::printStackTrace)
                    .addTo(disposable)
            }
            PromotionType.Device -> {
                appService.getDevice(item.id)
                    .withProgress(requireView().findViewById<SwipeRefreshLayout>(R.id.homeSwipeRefresh), disposable)
                    .subscribe({
                        navigateToDevice(it.id, it.title, it)
                    }, Throwable::printStackTrace)
                    .addTo(disposable)
            }
            else -> {
            }
        }
    }

    /**
     * Login row callback. It is ignored once the fragment is detached; success is invoked by the
     * login row's own stream when it completes.
     */
    fun onLoginClick(username: String, password: String, success: () -> Unit) {
        context?.let { doLogin(it, homeViewModel, Login(username, password), success) }
    }

    /**
     * Bio-login row callback; credentials typed there go through bioRegLogin before the
     * fingerprint is enrolled.
     */
    fun onBioRegLoginClick(username: String, password: String, success: () -> Unit) {
        context?.let { doBioLogin(it, homeViewModel, Login(username, password), success)}
    }

    /**
     * Opens the demo in the home tutorial mode; the registration row uses the DEMO mode instead.
     */
    fun onDemoClick() {
        navigateToDemo(LoginTutorial.HOME)
    }

    fun onRegistrationDemoClick() {
        navigateToDemo(LoginTutorial.DEMO)
    }

    /**
     * success runs when the reset request completes, and doResetPassword turns that completion
     * into the switch to the remind-password row.
     */
    fun resetPassword(
        simId: String,
        msisdn: String,
        success: () -> Unit
    ) {
        doResetPassword(
            appService.newresetPassword(ResetPassword(msisdn, "", simId)).doOnComplete { success() }
        )
    }

    /**
     * ignoreElements reduces the change request to plain completion, so success and the row swap
     * wait until the stream finishes.
     */
    fun onPasswordChangeClick(body: ChangePassword, success: () -> Unit) {
        context?.let {
            doChangePassword(
                homeViewModel.changeFirstTimePassword(appService, body, it)
                    .ignoreElements()
                    .doOnComplete { success() })
        }
    }

    /**
     * Rebuilds every row so texts taken from string resources are read again in the new locale.
     */
    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        adapterRefresh()
    }

    /**
     * Acts only while a change-password row exists. replaceOnSuccess gets the row index, the
     * balances observable as replacement, the request with a success toast and balance reload
     * attached, and scrollToIndex.
     */
    private fun doChangePassword(completable: Completable) {
        val index = adapter.indexOfFirst { it is ChangePasswordDisplayer }
        if (index >= 0) {
            adapter.replaceOnSuccess(index, getBalancesDisplayerSubject(homeViewModel), completable.doOnComplete {
                requireContext().showToast(R.string.password_change_success)
                homeViewModel.fetchBalances(appService).subscribe({}, Throwable::printStackTrace).addTo(disposable)
            }, ::scrollToIndex)

            }
    }

    /**
     * Works only while a login row is present. The row is handed over with a progress displayer,
     * and adapterRefresh is the final callback because a stored login changes which branch
     * setupItems takes.
     */
    private fun doLogin(context: Context, homeVm: HomeViewModel, loginBody: Login, success: () -> Unit) {
        val index = adapter.indexOfFirst { it is LoginDisplayer }
        if (index >= 0) {
            adapter.replaceOnSuccess(
                index,
                ProgressDisplayer(),
                homeVm.login(appService, loginBody, context)
                    .doOnComplete { success() },
                { adapterRefresh() }
            )
        }
    }

    /**
     * Needs the bio-login row to be showing. When bioRegLogin completes, success runs first, then
     * fingerprint enrollment starts at the same row index with the same credentials. Errors are
     * only printed.
     */
    private fun doBioLogin(context: Context, homeVm: HomeViewModel, loginBody: Login, success: () -> Unit) {
        val index = adapter.indexOfFirst { it is BioLoginDisplayer }
        if (index >= 0) {
            homeVm.bioRegLogin(
                appService, loginBody, context).doOnComplete {
                success()

                startBioRegister(index, success, loginBody)
            }
                .subscribe({}, Throwable::printStackTrace)
                .addTo(disposable)
        }
    }

    /**
     * Shows the sensor prompt first, then runs the checks in order. Missing hardware and a missing
     * permission only show a toast and do not stop the flow. No enrolled fingerprint closes the
     * prompt, explains why and returns. An unsecured lock screen shows a toast and skips
     * authentication.
     */
    private fun startBioRegister(index: Int, success: () -> Unit, loginBody: Login) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            val fingerprintHandler = FingerprintHandler1(requireContext(), this, index, success, loginBody)
            fingerprintReqDialog = AlertDialog.Builder(context)
                .setCancelable(true)
                .setMessage(resources.getString(R.string.biometric_finger_request))
                .setNegativeButton("Cancel") { dialog, which ->

                    fingerprintHandler.stopAuth()
                }
                .create()

            fingerprintReqDialog!!.show()

            keyguardManager =
                requireContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                fingerprintManager =
                    requireContext().getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
                if (!fingerprintManager!!.isHardwareDetected()) {
                    Toast.makeText(
                        context,
                        "Your device doesn't support fingerprint authentication",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                if (ActivityCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.USE_FINGERPRINT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    Toast.makeText(
                        context,
                        "Please enable the fingerprint permission",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                if (!fingerprintManager!!.hasEnrolledFingerprints()) {
                    if (fingerprintReqDialog != null && fingerprintReqDialog!!.isShowing()) {
                        fingerprintReqDialog!!.dismiss()
                    }
                    val alertDialog =
                        AlertDialog.Builder(context).setMessage("No fingerprint configured. Please register at least one fingerprint in your device's Settings")
                            .setPositiveButton(
                                android.R.string.ok, null
                            ).create()

                    if (alertDialog != null) {
                        alertDialog.show()
                    }
                    return
                }
                if (!keyguardManager!!.isKeyguardSecure()) {
                    Toast.makeText(
                        context,
                        "Please enable lockscreen security in your device's Settings",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // A failed key generation is only printed; initCipher runs next in either
                    // case.
                    try {
                        generateKey()
                    } catch (e: FingerprintException) {
                        e.printStackTrace()
                    }
                    // A false result means the key was invalidated, for example by a new
                    // enrollment or a lock-screen change, or the API level is too low;
                    // authentication is then not started.
                    if (initCipher()) {
                        cryptoObject = FingerprintManager.CryptoObject(cipher!!)

                        fingerprintHandler.startAuth(fingerprintManager!!, cryptoObject!!)
                    }
                }
            }
        }
    }

    /**
     * Wraps whichever keystore or generator exception stopped generateKey, so callers catch a
     * single type.
     */
    inner class FingerprintException(e: Exception) : Exception(e)

    /**
     * Acts only while the reset row is showing. doOnNext copies the returned SIM id into the new
     * remind row before completion, so that row has the id by the time it replaces the reset row.
     */
    private fun doResetPassword(observable: Observable<SimId>) {
        val index = adapter.indexOfFirst { it is ResetPasswordDisplayer }
        if (index >= 0) {
            val displayer = RemindPasswordDisplayer(::showLoginDisplayer, ::remindPassword)
            val completable: Completable =
                observable.doOnNext { displayer.simId = it.simId }.ignoreElements()
            adapter.replaceOnSuccess(index, displayer, completable, ::scrollToIndex)
        }
    }

    /**
     * The two completion hooks run in order: the toast first, then the row's success callback.
     * doRemindPassword then swaps the row back to login.
     */
    fun remindPassword(body: RemindPassword, success: () -> Unit) {
        appService.remindPassword(body).ignoreElements()
            .doOnComplete { requireContext().showToast(R.string.password_change_success) }
            .doOnComplete { success() }.let { doRemindPassword(it) }
    }

    /**
     * After the remind request completes, the remind row is replaced by a fresh login row wired
     * with the same callbacks as in setupItems.
     */
    private fun doRemindPassword(completable: Completable) {
        val index = adapter.indexOfFirst { it is RemindPasswordDisplayer }
        if (index >= 0) {
            val displayer = LoginDisplayer(
                ::onLoginClick,
                ::onBioLoginClick,
                ::onResetPasswordClick,
                ::navigateToRegistration,
                ::onDemoClick
            )
            adapter.replaceOnSuccess(index, displayer, completable, ::scrollToIndex)
        }

    }

    /**
     * Swaps the login row for the reset row immediately, with no network call; nothing happens
     * when no login row is present.
     */
    fun onResetPasswordClick() {
        val index = adapter.indexOfFirst { it is LoginDisplayer }
        if (index >= 0) {
            adapter[index] =
                ResetPasswordDisplayer(::showLoginDisplayer, ::resetPassword)
        }
    }

    /**
     * After an earlier fingerprint enrollment, the stored credentials are loaded and
     * authentication starts directly, which requires both a login row (index!!) and a stored login
     * body. Otherwise the login row becomes the bio-login row, with this fragment as its QR
     * handler.
     */
    fun onBioLoginClick(success: () -> Unit) {
        var index = adapter.indexOfFirst { it is LoginDisplayer }.takeIf{ it >=0}
        if (Preferences.isAlreadyBio(requireContext())){
            var loginBody = Preferences.loginBodyPref.getValue(requireContext())!!
            startBioRegister(index!!, success, loginBody)
        } else {

            if (index != null) {
                val displayer = BioLoginDisplayer(::onBioRegLoginClick, ::showLoginDisplayer)
                displayer.qrIconClick = this
                adapter[index] =
                    displayer
            }
        }

    }

    /**
     * Puts a login row back in place of the given row. Index 0 is skipped as well as -1 (not
     * found), so a row in the first position is never replaced.
     */
    fun showLoginDisplayer(lastPositionDisplayer: ItemDisplayer) {

        val index = adapter.indexOf(lastPositionDisplayer)
        if (index <= 0){
            return
        }
        adapter[index] =
            LoginDisplayer(
                ::onLoginClick,
                ::onBioLoginClick,
                ::onResetPasswordClick,
                ::navigateToRegistration,
                ::onDemoClick
            )
        return
    }

    /**
     * Clears the local change-password flag first, so a later setupItems takes the balances
     * branch, then puts the live balances row in place of the change-password row. Index 0 and -1
     * are skipped as in showLoginDisplayer.
     */
    fun switchChangePasswordToBalances(lastPositionDisplayer: ItemDisplayer) {
        val index = adapter.indexOf(lastPositionDisplayer)
        if (index <= 0){
            return
        }
        homeViewModel.setLocalShouldChangePasswordFalse(requireContext())
        adapter[index] =
            getBalancesDisplayerSubject(homeViewModel)
        return
    }


    /**
     * Posted from a row to move the activity to the top-up tab.
     */
    @Subscribe
    fun onEvent(event: PlanTopupEvent) {
        setActivityState(MainActivity.State.TOPUP)
    }

    /**
     * Posted from a row to move the activity to the shop tab.
     */
    @Subscribe
    fun onEvent(event: PlanBuyEvent) {
        setActivityState(MainActivity.State.SHOP)
    }

    /**
     * Only while attached: fetches the emergency-credit terms with the swipe spinner, then asks
     * the user to confirm them.
     */
    @Subscribe
    fun onEvent(event: PlanTopupEmergencyEvent) {
        context?.run {
            appService.getEmergencyCreditInfo()
                .withProgress(requireView().findViewById<SwipeRefreshLayout>(R.id.homeSwipeRefresh), disposable)
                .subscribe({ showPopUpForEmergencyCredit(it, event) }, Throwable::printStackTrace)
                .addTo(disposable)
        }
    }

    /**
     * The message is filled with data amount, data unit, duration, duration unit and price, in
     * that order. Confirming runs the request with the progress interface that came with the
     * event.
     */
    private fun showPopUpForEmergencyCredit(
        info: EmergencyCreditInformation,
        event: PlanTopupEmergencyEvent
    ) {
        val message = resources.getString(
            R.string.dialog_emergencyCredit_message,
            info.data,
            info.dataUnit,
            info.duration,
            info.durationUnit,
            info.price
        )
        AlertDialog.Builder(context)
            .setTitle(R.string.dialog_emergencyCredit_title)
            .setMessage(message)
            .setPositiveButton(R.string.dialog_emergencyCredit_positiveButton) { _, _ ->
                doEmergencyCredit(
                    event.progressInterface
                )
            }.setNegativeButton(R.string.general_cancel, null).show()
    }

    /**
     * oldState selects both the title and the positive button text. The date formatter uses the
     * pattern from resources but an English locale, so month names and digits do not follow the
     * app language. The status text inside the message is made bold.
     */
    @Subscribe
    fun onEvent(event: CurrentPlanAutoRenewEvent) {
        context?.run {
            val formatter = SimpleDateFormat(getString(R.string.format_planRenew), Locale("en"))
            val planNameDisplayer = event.mainPack.title
            val planNameRenewal = expiresToString(event.mainPack.validUntil, this, true)
            val planDateRenewal =
                formatter.format(Date(event.mainPack.validUntil.millis))

            val planStatus =
                if (event.oldState) R.string.dialog_autorenew_title_enabled else R.string.dialog_autorenew_title_disabled

            val explanationText = getString(
                R.string.dialog_renew_message,
                planNameDisplayer,
                planNameRenewal,
                planDateRenewal
            )

            val planStatusTextDisplayer = getString(planStatus)
            val resString = getString(R.string.dialog_autorenew_titleMessage,
                planStatusTextDisplayer, explanationText)
            val spanString = (resString).addSpan(
                planStatusTextDisplayer,
                StyleSpan(Typeface.BOLD)
            )

            AlertDialog.Builder(this)
                .setMessage(spanString)
                .setCancelable(false)
                .setPositiveButton(
                    if (event.oldState) R.string.dialog_autorenew_positiveButton_enabled else R.string.dialog_autorenew_positiveButton_disabled
                ) { _, _ ->
                    autoRenewConfirm(
                        event.oldState,
                        event.`switch`,
                        event.progressInterface,
                        event.listener
                    )
                }
                .setNegativeButton(R.string.general_cancel) { _, _ ->
                    event.`switch`.setOnCheckedChangeListener(null)
                    // The listener is detached around this assignment so that restoring the old
                    // state does not post the auto-renew event again.
                    event.`switch`.isChecked = event.oldState
                    event.`switch`.setOnCheckedChangeListener(event.listener)
                }.show()
        }
    }

    /**
     * andThen makes the balance reload start only after the emergency credit request completes.
     * The success dialog opens on that completion, and the progress indicator covers both steps.
     */
    @SuppressLint("StringFormatMatches")
    private fun doEmergencyCredit(progressInterface: ProgressInterface) {
        homeViewModel.emergencyCredit(appService)
            .doOnComplete {
                showSuccessDialog(getString(R.string.dialog_emergencyCredit_success))
            }
            .andThen(homeViewModel.fetchBalances(appService))
            .withProgress(progressInterface)
            .subscribe({/* Nothing */ }, Throwable::printStackTrace)
            .addTo(disposable)
    }

    /**
     * Requests the opposite of oldState. Success reloads balances. On failure the switch returns
     * to oldState with its listener detached, so no new event is posted; the error is not shown.
     */
    private fun autoRenewConfirm(
        oldState: Boolean,
        button: CompoundButton,
        progressInterface: ProgressInterface,
        listener: CompoundButton.OnCheckedChangeListener
    ) {
        homeViewModel.setAutoRenew(appService, Autorenew(!oldState))
            .withProgress(progressInterface)
            .subscribe({
                onPlanRefreshClick()
            },
                {
                    button.setOnCheckedChangeListener(null)
                    button.isChecked = oldState
                    button.setOnCheckedChangeListener(listener)
                })
            .addTo(disposable)
    }

    /**
     * Called back after row swaps; requireView still throws if the fragment has no view.
     */
    fun scrollToIndex(index: Int) {
        if (requireView().findViewById<RecyclerView?>(R.id.homeRecycler) != null) {
            requireView().findViewById<RecyclerView>(R.id.homeRecycler).scrollToPosition(index)
        }
    }

    /**
     * Initialize the [Cipher] instance with the created key in the [generateKey]
     * method.
     *
     * @return `true` if initialization is successful, `false` if the lock screen has
     * been disabled or reset after the key was generated, or if a fingerprint got
     * enrolled after the key was generated.
     */
    private fun initCipher(): Boolean {
        // The transformation must match generateKey's spec (AES, CBC, PKCS7), otherwise init
        // rejects the key. On API levels below 23 this returns false without touching the
        // keystore, and keystore errors other than invalidation leave as RuntimeException.
        try {
            cipher = Cipher.getInstance(
                KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7
            )
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get Cipher", e)
        } catch (e: NoSuchPaddingException) {
            throw RuntimeException("Failed to get Cipher", e)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Reloads the Android Keystore instance created in generateKey before the key is
                // read by alias with no password.
                keyStore!!.load(null)
                val key: SecretKey = keyStore!!.getKey(KEY_NAME, null) as SecretKey
                cipher!!.init(Cipher.ENCRYPT_MODE, key)
                return true
            } catch (e: KeyPermanentlyInvalidatedException) {
                return false
            } catch (e: KeyStoreException) {
                throw RuntimeException("Failed to init Cipher", e)
            } catch (e: CertificateException) {
                throw RuntimeException("Failed to init Cipher", e)
            } catch (e: UnrecoverableKeyException) {
                throw RuntimeException("Failed to init Cipher", e)
            } catch (e: IOException) {
                throw RuntimeException("Failed to init Cipher", e)
            } catch (e: NoSuchAlgorithmException) {
                throw RuntimeException("Failed to init Cipher", e)
            } catch (e: InvalidKeyException) {
                throw RuntimeException("Failed to init Cipher", e)
            }
        }
        return false
    }

    /**
     * Creates an AES key under KEY_NAME in the Android Keystore for encryption and decryption,
     * with CBC and PKCS7 padding. Because user authentication is required, the cipher can only be
     * used once the fingerprint has been verified. Every failure is printed and rethrown as
     * FingerprintException.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Throws(FingerprintException::class)
    private fun generateKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyGenerator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            keyStore!!.load(null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                keyGenerator!!.init(
                    KeyGenParameterSpec.Builder(
                        KEY_NAME,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                    ).setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build()
                )
            }
            keyGenerator!!.generateKey()
        } catch (e: KeyStoreException) {
            e.printStackTrace()
            throw FingerprintException(e)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            throw FingerprintException(e)
        } catch (e: NoSuchProviderException) {
            e.printStackTrace()
            throw FingerprintException(e)
        } catch (e: InvalidAlgorithmParameterException) {
            e.printStackTrace()
            throw FingerprintException(e)
        } catch (e: CertificateException) {
            e.printStackTrace()
            throw FingerprintException(e)
        } catch (e: IOException) {
            e.printStackTrace()
            throw FingerprintException(e)
        }
    }

    /**
     * Called through AuthenticateDelegate after a successful fingerprint match. It closes the
     * prompt, logs in with the given credentials at the row index while a progress row shows, and
     * rebuilds all rows when done.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onSuccess(result: FingerprintManager.AuthenticationResult, scrollIndex: Int, success: () -> Unit, loginBody: Login) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.e("Auth Result", result.getCryptoObject().getCipher().toString())
        }

        if (fingerprintReqDialog != null) {

            if (fingerprintReqDialog!!.isShowing) {
                fingerprintReqDialog!!.dismiss()
            }
        }
        adapter.replaceOnSuccess(
            scrollIndex,
            ProgressDisplayer(),
            homeViewModel.login(appService, loginBody, requireContext())
                .doOnComplete { success() },
            { adapterRefresh() })

        // Saved as soon as authentication succeeds, before login completes; the next bio-login tap
        // then skips enrollment and uses these credentials.
        Preferences.loginBodyPref.setValue(requireContext(), loginBody, false)
        Preferences.setAlreadyBio(requireContext(),true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 is the one onQrIconClick uses for the scanner.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                val result = data?.getStringExtra("result")
                val from = data?.getStringExtra("FROM")

                // Only scans started from the bio-login row fill the customer id field, with "89"
                // followed by the last eight characters of the result. For example, "1234567890"
                // becomes "8934567890"; a result shorter than eight characters is used whole.
                if (from.equals("BIOREG_CUSTOMERID")) {
                    requireView().findViewById<FloatingLabelEditText>(R.id.biologinId)
                        .setText("89" + result!!.takeLast(8))
                }

            }
            if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(activity, "Cancelled", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Tags the scanner launch with FROM so onActivityResult knows which field to fill with the
     * scanned value.
     */
    override fun onQrIconClick() {
        val intent = Intent(activity, ScannerActivity::class.java)
        intent.putExtra("FROM", "BIOREG_CUSTOMERID")

        startActivityForResult(intent, 1)
    }
}
