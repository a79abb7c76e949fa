/*
 * A top-up screen: it shows the current and wallet balances, offers top-up options that each check
 * whether the account is blocked before moving on, and has a shop map and list that slide in over
 * the options. Balances and block status come from the activity-scoped HomeViewModel subjects.
 * Shop lists are joined with the device location and handed to topupShopListAndMap. The showingMap
 * flag is shared by the toggle button, back handling, refresh and the label choice. onViewCreated
 * wires the views, and onStart subscribes the data streams into the base class's disposable;
 * onLanguageChanged repeats those subscriptions and relabels the text.
 */
package com.selsalix.amara.ui.fragment

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.location.Location
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.ViewModelProviders
import com.jakewharton.rxbinding2.widget.RxTextView
import com.selsalix.amara.R
import com.selsalix.amara.model.AccountBlockStatus
import com.selsalix.amara.model.Shop
import com.selsalix.amara.ui.activity.MainActivity
import com.selsalix.amara.ui.adapter.DelegateAdapter
import com.selsalix.amara.utilities.TrackerUtils
import com.selsalix.amara.utilities.getScreenHeight
import com.selsalix.amara.utilities.isValidProvider
import com.selsalix.amara.utilities.logError
import com.selsalix.amara.utilities.moneyToString
import com.selsalix.amara.utilities.onLaidOut
import com.selsalix.amara.utilities.px
import com.selsalix.amara.utilities.setOnBackClickListener
import com.selsalix.amara.view.RoundTabLayout
import com.selsalix.amara.view.setCustomGridLayout
import com.selsalix.amara.viewmodel.HomeViewModel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.fragment_top_up.*
import java.util.Locale
import java.util.concurrent.TimeUnit

class TopupFragment : FirstLevelFragment() {
    enum class MapState {
        MAP, LIST
    }

    enum class TopupType {
        /**
         * CARD and ONE_TWO_THREE are passed from the option buttons; each value is handed to
         * navigateToTopupAmount to pick the top-up route.
         */
        CARD, ONE_TWO_THREE, OK, WAVE_MONEY, ON_GO, GET_OTC, SAI_SAI_PAY, ONE_PAY
    }

    override val layoutId = R.layout.fragment_top_up
    override val trackerScreenName: TrackerUtils.ScreenName
        get() = TrackerUtils.ScreenName.TOPUP
    /**
     * Set true when showMap starts, not when its animation ends, and set false at the start of
     * hideMap.
     */
    private var showingMap = false
    private val adapter = DelegateAdapter(lifecycle = lifecycle)
    /**
     * Scoped to the activity so other fragments of the same activity share this instance; it is
     * lazy because activity is only non-null once the fragment is attached.
     */
    private val homeViewModel by lazy {
        ViewModelProviders.of(activity!!).get(HomeViewModel::class.java)
    }
    /**
     * A copy of the last value from accountBlockStatusSubject, kept by checkAccountBlockStatus;
     * while it is null, showAccountBlockDialog shows nothing.
     */
    private var accountBlockStatus: AccountBlockStatus? = null
    /**
     * The shop search in flight; it is disposed before each new query so only the newest query's
     * result reaches the list.
     */
    private var searchDisposable: Disposable? = null
    /**
     * The text-change subscription. It is not added to disposable and is disposed separately in
     * onDestroyView.
     */
    private var searchTextDisposable: Disposable? = null


    /**
     * A refresh while the map is open also slides it shut.
     */
    override fun refresh() {
        super.refresh()
        if (showingMap)
            hideMap()
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pan mode moves the window over the keyboard instead of resizing it, so the laid-out
        // translations used by the map animations stay valid.
        activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        topupVoucher.setOnClickListener {
            // Every option asks the view model for a fresh block check. The success callback then
            // reads the subject's latest value, not the emitted item, so the check must have
            // stored its result there first.
            homeViewModel.checkAccountBlockStatus(appService).subscribe({
                val status = homeViewModel.accountBlockStatusSubject.value!!
                if (status.isBlock) showAccountBlockDialog()
                else topupVoucher()
            }, {
                // On failure the error is only printed and no top-up screen opens.
                it.printStackTrace()
            })
        }
        topupCreditCard.setOnClickListener {
            homeViewModel.checkAccountBlockStatus(appService).subscribe({
                val status = homeViewModel.accountBlockStatusSubject.value!!
                if (status.isBlock) showAccountBlockDialog()
                else topupCreditCard()
            }, {
                it.printStackTrace()
            })

        }
        topup123Service.setOnClickListener {
            homeViewModel.checkAccountBlockStatus(appService).subscribe({
                val status = homeViewModel.accountBlockStatusSubject.value!!
                if (status.isBlock) showAccountBlockDialog()
                else topup123Service()
            }, {
                it.printStackTrace()
            })
        }
        topupMobileWallet.setOnClickListener {
            homeViewModel.checkAccountBlockStatus(appService).subscribe({
                val status = homeViewModel.accountBlockStatusSubject.value!!
                if (status.isBlock) showAccountBlockDialog()
                else topupMobileMoney()
            }, {
                it.printStackTrace()
            })
        }
        topupShowMap.setOnClickListener {
            if (showingMap)
                hideMap()
            else
                showMap()
        }
        // setupMap runs before the tab and search setup so the back handler exists from the start;
        // setupTranslations parks the tabs off-screen.
        setupMap()
        setupTranslations()
        walletDropDown()
        topupHeaderRecycler.adapter = adapter
        // Lays the header displayers out in a five-column grid.
        topupHeaderRecycler.setCustomGridLayout(adapter, 5)
        adapterRefresh()
        topupMapTabs.listener = object : RoundTabLayout.TabSelectListener {
            override fun onTabSelected(position: Int) {
                onMapTabSelected(position)
            }

        }
        // Starts in the same state that selecting tab 0 (map) produces.
        edt_shopsearch.visibility = View.GONE
        searchShop()
    }

    override fun adapterRefresh() {
        adapter.clear()
        adapter.addAll(getHeaderDisplayers(R.string.topup, false, adapter))
    }

    /**
     * Tab 0 shows the map with its controls, and tab 1 shows the list with the search field; any
     * other position changes nothing.
     */
    private fun onMapTabSelected(position: Int) {
        when (position) {
            0 -> {
                topupShopListAndMap.showMap()
                topupShopListAndMap.showControls()
                edt_shopsearch.visibility = View.GONE
            }
            1 -> {
                topupShopListAndMap.showList()
                topupShopListAndMap.hideControls()
                edt_shopsearch.visibility = View.VISIBLE
            }
        }
    }

    @SuppressLint("CheckResult")
    override fun onStart() {
        super.onStart()
        homeViewModel.balancesSubject
                .subscribe {
                    topupCurrentBalance.text = it.currentBalance moneyToString context!!
                    topupWalletBalance.text = it.walletBalance moneyToString context!!
                }
                .addTo(disposable)
        // The location stream stops after the first fix whose provider passes isValidProvider,
        // including that fix. combineLatest emits once both sides have emitted and again on each
        // new item, so an invalid fix gives (shops, null) and a later valid one re-emits (shops,
        // location).
        Observable
                .combineLatest(getLocation().takeUntil { it.isValidProvider() }, Shop.getAll(appService, ""),
                        BiFunction<Location, List<Shop>, Pair<List<Shop>, Location?>> { location, shops ->
                            if (location.isValidProvider())
                                Pair(shops, location)
                            else
                                Pair(shops, null)
                        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The location reaches the map before the shops are set, and only when it is
                    // valid.
                    it.second?.let {
                        topupShopListAndMap.onLocationReceived(it, false)
                    }
                    onShopsReceived(it)
                }, {
                    logError(this, it)
                }).addTo(disposable)
        checkAccountBlockStatus()
        (activity as MainActivity).stateObsSubject.subscribe {
            // When the activity switches to the TOPUP state, the block status is checked again;
            // the result reaches accountBlockStatus through the subscription set up just above.
            if (it == MainActivity.State.TOPUP) {
                homeViewModel.checkAccountBlockStatus(appService).subscribe({}, { logError(this, it) })
            }
        }?.addTo(disposable)
    }

    private fun onShopsReceived(results: Pair<List<Shop>, Location?>) {
        // Tapping a shop opens its detail screen.
        topupShopListAndMap.setShops(results) {
            navigateToShopDetails(it)
        }

    }

    /**
     * The slide runs only after the button is laid out, so its height is known. The options card
     * and header move up one screen height. The button moves up to -screenHeight + its height +
     * 104.px: with a 2000-pixel screen and a 120-pixel button, that is -1880 + 104.px.
     */
    private fun showMap() {
        showingMap = true
        topupShowMap.onLaidOut()
                .subscribe {
                    val toValue = -activity!!.getScreenHeight().toFloat()
                    topupShowMap.animate().translationY(toValue + topupShowMap.height + 104.px).setDuration(ANIM_DURATION).start()
                    topupMapTabs.animate().translationY(0f).setDuration(ANIM_DURATION).start()
                    topupOptionsCard.animate().translationY(toValue).setDuration(ANIM_DURATION).start()
                    topupHeaderRecycler.animate().translationY(toValue).setDuration(ANIM_DURATION).start()
                    // The cover fades out and is removed from layout only at the end. The button
                    // label and map controls change only after the fade.
                    topupMapCover.animate().alpha(0f).setDuration(ANIM_DURATION)
                            .withEndAction {
                                topupMapCover.visibility = View.GONE
                                topupShowMap.setText(R.string.topup_backToTopup)
                                topupShopListAndMap.showControlsIfNeeded()
                            }
                            .start()
                }
                .addTo(disposable)
    }

    /**
     * Map controls are hidden at once, not after the animation, and everything except the tabs
     * returns to translation 0.
     */
    private fun hideMap() {
        topupShopListAndMap.hideControls()
        showingMap = false
        topupOptionsCard.onLaidOut()
                .subscribe {
                    val toValue = activity!!.getScreenHeight().toFloat()
                    topupShowMap.animate().translationY(0f).setDuration(ANIM_DURATION).start()
                    topupMapTabs.animate().translationY(toValue).setDuration(ANIM_DURATION).start()
                    topupOptionsCard.animate().translationY(0f).setDuration(ANIM_DURATION).start()
                    topupHeaderRecycler.animate().translationY(0f).setDuration(ANIM_DURATION).start()
                    // The cover must be visible before its fade-in, because showMap left it GONE.
                    topupMapCover.visibility = View.VISIBLE
                    topupMapCover.animate().alpha(1f).setDuration(ANIM_DURATION)
                            .withEndAction {
                                topupShowMap.setText(R.string.topup_viewStoreMap)
                            }
                            .start()
                }
                .addTo(disposable)

    }

    /**
     * The tabs start one screen height below their place and stay hidden until showMap moves them
     * to 0.
     */
    private fun setupTranslations() {
        topupOptionsCard.onLaidOut()
                .subscribe {
                    topupMapTabs.translationY = activity!!.getScreenHeight().toFloat()
                }
                .addTo(disposable)
    }

    private fun setupMap() {
        topupShopListAndMap.bindToFragment(this)
        // Back press is consumed only when it closes the open map
        topupShopListAndMap.setOnBackClickListener {
            if (showingMap) {
                hideMap()
                true
            } else
                false
        }
    }

    /**
     * The option listeners call these wrappers only when the account is not blocked. Voucher and
     * mobile wallet open their own screens; the others open the amount screen with a TopupType.
     */
    private fun topupVoucher() {
        navigateToTopupVoucher()
    }

    private fun topupOk() {
        navigateToTopupAmount(TopupType.OK)
    }

    private fun topupCreditCard() {
        navigateToTopupAmount(TopupType.CARD)
    }

    private fun topup123Service() {
        navigateToTopupAmount(TopupType.ONE_TWO_THREE)
    }

    private fun topupMobileMoney() {
        navigateToMobileWallet()
    }

    companion object {
        /**
         * Duration in milliseconds shared by every slide and fade on this screen.
         */
        private const val ANIM_DURATION = 500L
    }

    @SuppressLint("CheckResult")
    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        adapterRefresh()
        homeViewModel.balancesSubject
                .subscribe {
                    topupCurrentBalance.text = it.currentBalance moneyToString context!!
                    topupWalletBalance.text = it.walletBalance moneyToString context!!
                }
                .addTo(disposable)
        Observable
                .combineLatest(getLocation().takeUntil { it.isValidProvider() }, Shop.getAll(appService, ""),
                        BiFunction<Location, List<Shop>, Pair<List<Shop>, Location?>> { location, shops ->
                            if (location.isValidProvider())
                                Pair(shops, location)
                            else
                                Pair(shops, null)
                        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    it.second?.let {
                        topupShopListAndMap.onLocationReceived(it, false)
                    }
                    onShopsReceived(it)
                }, {
                    logError(this, it)
                }).addTo(disposable)

        currentBalanceTitle.text = resources.getString(R.string.topup_currentBalance)
        walletBalanceTitle.text = resources.getString(R.string.topup_walletBalance)
        topUpWithCard.text = resources.getString(R.string.topup_topupCard)
        oneTwoThree.text = resources.getString(R.string.topup_OneTwoThreeService)
        mobileWallet.text = resources.getString(R.string.topup_mobileWallet)
        debitCreditCard.text = resources.getString(R.string.topup_creditCard)
        // The toggle label follows showingMap, so a language change while the map is open keeps
        // "back to top-up".
        topupShowMap.text = resources.getString(if (showingMap) R.string.topup_backToTopup else R.string.topup_viewStoreMap)
        topUpFirstTab.text = resources.getString(R.string.map_storeMap)
        topUpSecondTab.text = resources.getString(R.string.map_storeList)
        btnWallets.text = resources.getString(R.string.wallet)
    }


    /**
     * RxTextView emits the field's current text on subscribe, so a first search runs about 300 ms
     * after setup. Each later pause of 300 ms starts a new search that cancels the previous one.
     * The query is read from the field when the search starts, not from the emitted value.
     */
    private fun searchShop() {
        searchTextDisposable = RxTextView.textChanges(edt_shopsearch)
                .debounce(300, TimeUnit.MILLISECONDS)
                .subscribe {
                    searchDisposable?.dispose()
                    searchDisposable = Observable
                            .combineLatest(getLocation().takeUntil { it.isValidProvider() }, Shop.getAll(appService, "${edt_shopsearch.text}"),
                                    BiFunction<Location, List<Shop>, Pair<List<Shop>, Location?>> { location, shops ->
                                        if (location.isValidProvider())
                                            Pair(shops, location)
                                        else
                                            Pair(shops, null)
                                    })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                it.second?.let {
                                    topupShopListAndMap.onLocationReceived(it, false)
                                }
                                onShopsReceived(it)
                            }, {
                                logError(this, it)
                            }).addTo(disposable)
                }
    }

    override fun onDestroyView() {
        // A search still waiting for typing to pause would otherwise run without a view.
        searchTextDisposable?.dispose()
        super.onDestroyView()
    }

    /**
     * Toggles the wallet panel between GONE and VISIBLE and swaps the trailing arrow to match; the
     * leading wallet icon stays the same.
     */
    private fun walletDropDown() {
        btnWallets.setOnClickListener {
            if (wallet_layout.visibility == View.GONE) {
                wallet_layout.visibility = View.VISIBLE
                btnWallets.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.ic_wallet),
                        null, resources.getDrawable(R.drawable.ic_arrow_up), null)
            } else {
                wallet_layout.visibility = View.GONE
                btnWallets.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.ic_wallet),
                        null, resources.getDrawable(R.drawable.ic_arrow_down), null)
            }
        }
    }


    /**
     * Makes no request; it only copies each value the subject emits into accountBlockStatus for
     * the dialog.
     */
    @SuppressLint("CheckResult")
    private fun checkAccountBlockStatus() {
        homeViewModel.accountBlockStatusSubject
                .subscribe {
                    accountBlockStatus = it
                }
                .addTo(disposable)
    }

    /**
     * Shows the server-supplied message with a single OK button that just dismisses the dialog.
     */
    private fun showAccountBlockDialog() {
        accountBlockStatus?.let {
            AlertDialog.Builder(context)
                    .setMessage(it.message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show()

        }
    }
}
