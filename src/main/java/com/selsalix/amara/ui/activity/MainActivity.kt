/*
 * Runs a bottom tab bar whose five tabs match the State enum one-to-one by ordinal. One
 * first-level fragment per tab is added lazily to a shared container; the selected one is shown
 * and the rest are hidden. Tab clicks, back presses, deep links, restored instance state and
 * navigation callbacks all go through setState, and the current state then decides which tab
 * fragment receives pushed screens. As the NavigationCallback, the activity opens screens as
 * dialog fragments, as pushes onto the current tab, or as other activities, and it gates signed-in
 * features on a stored login value. Rx subscriptions made in onStart are collected in the shared
 * disposable, and the 2C2P payment and registration flows report back through onActivityResult.
 */
package com.selsalix.amara.ui.activity

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.ccpp.my2c2psdk.cores.My2c2pResponse
import com.ccpp.my2c2psdk.cores.My2c2pSDK
import com.google.android.gms.location.LocationServices
import com.google.android.material.tabs.TabLayout
import com.google.firebase.messaging.FirebaseMessaging
import com.selsalix.amara.AmaraWidget
import com.selsalix.amara.App
import com.selsalix.amara.Config
import com.selsalix.amara.Preferences
import com.selsalix.amara.R
import com.selsalix.amara.api.Api
import com.selsalix.amara.loyalty.LoyaltyActivity
import com.selsalix.amara.model.DataGiftingFriend
import com.selsalix.amara.model.DeviceItemInfo
import com.selsalix.amara.model.LatLong
import com.selsalix.amara.model.LoginResponse
import com.selsalix.amara.model.Notification
import com.selsalix.amara.model.PlanItemInfo
import com.selsalix.amara.model.PushToken
import com.selsalix.amara.model.Shop
import com.selsalix.amara.model.ShopDetails
import com.selsalix.amara.model.TopupCreditCard
import com.selsalix.amara.model.TopupCreditCardRequest
import com.selsalix.amara.ui.fragment.AboutCompanyFragment
import com.selsalix.amara.ui.fragment.AddFriendFragment
import com.selsalix.amara.ui.fragment.AmaraMapFragment
import com.selsalix.amara.ui.fragment.BaseFragment
import com.selsalix.amara.ui.fragment.BioMetricFragment
import com.selsalix.amara.ui.fragment.BrandDeviceCompatibilityFragment
import com.selsalix.amara.ui.fragment.ChangePasswordFragment
import com.selsalix.amara.ui.fragment.DataGiftingFragment
import com.selsalix.amara.ui.fragment.DataGiftingListFragment
import com.selsalix.amara.ui.fragment.DeviceCompatibilityFragment
import com.selsalix.amara.ui.fragment.FaqFragment
import com.selsalix.amara.ui.fragment.FirstLevelFragment
import com.selsalix.amara.ui.fragment.GetOtcSuccessFragment
import com.selsalix.amara.ui.fragment.HomeFragment
import com.selsalix.amara.ui.fragment.LoginFragment
import com.selsalix.amara.ui.fragment.MobileWalletFragment
import com.selsalix.amara.ui.fragment.MoreFragment
import com.selsalix.amara.ui.fragment.MyProfileFragment
import com.selsalix.amara.ui.fragment.NewUsageHistoryFragment
import com.selsalix.amara.ui.fragment.NotificationsFragment
import com.selsalix.amara.ui.fragment.PhoneVerificationFragment
import com.selsalix.amara.ui.fragment.PhotoFragment
import com.selsalix.amara.ui.fragment.PromotionFragment
import com.selsalix.amara.ui.fragment.PurchaseHistoryFragment
import com.selsalix.amara.ui.fragment.ResetPasswordFragment
import com.selsalix.amara.ui.fragment.SelectContactsFragment
import com.selsalix.amara.ui.fragment.ShopDetailsFragment
import com.selsalix.amara.ui.fragment.ShopDetailsMapFragment
import com.selsalix.amara.ui.fragment.ShopDeviceDetailsFragment
import com.selsalix.amara.ui.fragment.ShopFragment
import com.selsalix.amara.ui.fragment.ShopPlanDetailsFragment
import com.selsalix.amara.ui.fragment.SupportFragment
import com.selsalix.amara.ui.fragment.TicketsFragment
import com.selsalix.amara.ui.fragment.TopupAmountFragment
import com.selsalix.amara.ui.fragment.TopupCardsFragment
import com.selsalix.amara.ui.fragment.TopupFragment
import com.selsalix.amara.ui.fragment.TopupOkFragment
import com.selsalix.amara.ui.fragment.TopupVoucherFragment
import com.selsalix.amara.ui.fragment.VideoFragment
import com.selsalix.amara.ui.fragment.YoutubeFragment
import com.selsalix.amara.utilities.BadgeUtils
import com.selsalix.amara.utilities.FragmentAnimation
import com.selsalix.amara.utilities.KeyboardManager
import com.selsalix.amara.utilities.KeyboardStatus
import com.selsalix.amara.utilities.LoginTutorial
import com.selsalix.amara.utilities.NavigationCallback
import com.selsalix.amara.utilities.TrackerUtils
import com.selsalix.amara.utilities.attachProgressInterface
import com.selsalix.amara.utilities.createSubject
import com.selsalix.amara.utilities.gone
import com.selsalix.amara.utilities.logError
import com.selsalix.amara.utilities.showDialogFragment
import com.selsalix.amara.view.CustomTabView
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.viewmodel.HomeViewModel

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject

import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity(), NavigationCallback {

    // Listener returned by setupTabs. It is kept so that a later setupTabs call can detach it
    // before attaching a new one.
    private var mTabSelectedListener: TabLayout.OnTabSelectedListener? = null
    // Tab currently shown. It stays null until the first setState, which onStart forces to HOME
    // when nothing was restored, and it is assigned only inside setState.
    private var state: State? = null

    // Emits tab states to observers. In this class, only the top-up getter pushes into it.
    val stateObsSubject: BehaviorSubject<State> = createSubject()

    // Long-lived badge subscription from checkNewNoti. It is held outside the shared disposable
    // and released in onDestroy.
    private var newNotiCountDisposable: Disposable? = null

    // ViewModelProviders scopes this to the activity, so the receiver and every subscription below
    // share the same subjects, and the instance survives configuration changes.
    private val homeViewModel by lazy { ViewModelProviders.of(this)[HomeViewModel::class.java] }
    // Registered in onCreate and unregistered in onDestroy. On each broadcast it refetches the
    // unread counts, then reads one value from the count subject to set the launcher badge.
    private var notificationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The fetch is subscribed only for completion. The counts themselves are read from
            // newNotiCountSubject once it finishes.
            homeViewModel.fetchNewNotiCount(appService)
                .subscribe({
                    // take(1) keeps each broadcast from leaving a subscriber behind. The badge is
                    // the sum of both counters: 3 notifications plus 2 promotions sets 5.
                    homeViewModel.newNotiCountSubject
                        .take(1)
                        .subscribe({
                            BadgeUtils.setBadge(
                                context,
                                it.notifications + it.promoNotifications
                            )
                        }, Throwable::printStackTrace)
                }, Throwable::printStackTrace)
                .addTo(disposable)
        }
    }

    // Looks up the fragment by tag first, so that after recreation the fragment restored by the
    // FragmentManager is reused instead of added a second time. Only when none exists is a new one
    // created and added. Because the property is lazy, this happens the first time
    // getFragmentFromState asks for this tab.
    private val homeFragment by lazy {
        (supportFragmentManager.findFragmentByTag(MainActivity.HOME_FRAGMENT_TAG) as? HomeFragment)
            ?: HomeFragment().also {
                // The add is committed asynchronously and is queued before the show transaction
                // that setState commits right after, so the fragment is added before it is shown.
                supportFragmentManager.beginTransaction()
                    .add(R.id.mainFragmentContainer, it, MainActivity.HOME_FRAGMENT_TAG)
                    .commit()
            }
    }
    // Same lookup-or-add pattern as the home fragment, under the top-up tag.
    private val topupFragment by lazy {
        (supportFragmentManager.findFragmentByTag(MainActivity.TOPUP_FRAGMENT_TAG) as? TopupFragment)
            ?: TopupFragment().also {
                supportFragmentManager.beginTransaction()
                    .add(R.id.mainFragmentContainer, it, MainActivity.TOPUP_FRAGMENT_TAG)
                    .commit()
            }
    }
    // Same lookup-or-add pattern, under the shop tag.
    private val shopFragment by lazy {
        (supportFragmentManager.findFragmentByTag(MainActivity.SHOP_FRAGMENT_TAG) as? ShopFragment)
            ?: ShopFragment().also {
                supportFragmentManager.beginTransaction()
                    .add(R.id.mainFragmentContainer, it, MainActivity.SHOP_FRAGMENT_TAG)
                    .commit()
            }
    }
    // Same lookup-or-add pattern, under the support tag.
    private val supportFragment by lazy {
        (supportFragmentManager.findFragmentByTag(MainActivity.SUPPORT_FRAGMENT_TAG) as? SupportFragment)
            ?: SupportFragment().also {
                supportFragmentManager.beginTransaction()
                    .add(R.id.mainFragmentContainer, it, MainActivity.SUPPORT_FRAGMENT_TAG)
                    .commit()
            }
    }
    // Same lookup-or-add pattern, under the more tag. The unqualified tag is the same companion
    // constant.
    private val moreFragment by lazy {
        (supportFragmentManager.findFragmentByTag(MORE_FRAGMENT_TAG) as? MoreFragment)
            ?: MoreFragment().also {
                supportFragmentManager.beginTransaction()
                    .add(R.id.mainFragmentContainer, it, MORE_FRAGMENT_TAG)
                    .commit()
            }
    }

    override val requiresNetworkConnectivity = true

    // These tags must stay distinct and stable across releases, since restored fragments are found
    // by them. Changing one would leave a restored fragment unused and add a second one beside it.
    companion object {
        private const val HOME_FRAGMENT_TAG = "homeFragment"
        private const val TOPUP_FRAGMENT_TAG = "topupFragment"
        private const val SHOP_FRAGMENT_TAG = "shopFragment"
        private const val SUPPORT_FRAGMENT_TAG = "supportFragment"
        private const val MORE_FRAGMENT_TAG = "moreFragment"

        /**
         * Request code passed to the payment SDK's proceed and matched in onActivityResult. It
         * must differ from the registration code 23.
         */
        private const val REQUEST_2C2P = 1
    }

    // Fetches the unread counts, then keeps a subscription open on the count subject so every
    // later emission updates the badge. onCreate calls it only when a login value is stored.
    private fun checkNewNoti() {
        homeViewModel.fetchNewNotiCount(appService)
            .subscribe({
                // Stored in its own field instead of the shared disposable, and disposed in
                // onDestroy.
                newNotiCountDisposable = homeViewModel.newNotiCountSubject
                    .subscribe({
                        BadgeUtils.setBadge(
                            this,
                            it.notifications + it.promoNotifications
                        )
                    }, Throwable::printStackTrace)
            }, Throwable::printStackTrace)
            .addTo(disposable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Any component that wants the badge refreshed must broadcast with exactly this action
        // string.
        this.registerReceiver(
            notificationReceiver,
            IntentFilter("notification_intent_filter")
        )

        // Tabs are built before any state exists, so the initial selection falls back to the HOME
        // tab.
        mTabSelectedListener = setupTabs(mTabSelectedListener)

        // Unread counts are fetched only for a signed-in user. Throughout this class, a null login
        // value means signed out.
        if (Preferences.loginPref.getValue(this) != null) {
            checkNewNoti()
        }

        // The launch intent may carry a link or navigation extras. Later intents reach the same
        // routing through onNewIntent.
        checkForDeepLink(intent)

        if (FirebaseMessaging.getInstance().token != null) {
            logError(FirebaseMessaging.getInstance().token)
        }

    }

    // Selecting the top-up tab also notifies the state observers
    private val topupTabFragment: FirstLevelFragment
        get() {
            // Every read of this property pushes TOPUP to stateObsSubject before returning the
            // fragment, so observers hear of it on each lookup through getFragmentFromState.
            stateObsSubject.onNext(State.TOPUP)
            return topupFragment
        }


    // Maps a tab state to its fragment, creating and adding the fragment on first use through the
    // lazy properties. A null state gives null. The when is exhaustive, so adding a State constant
    // needs a branch here.
    fun getFragmentFromState(state: State?): FirstLevelFragment? = when (state) {
        State.HOME -> homeFragment
        State.TOPUP -> topupTabFragment
        State.SHOP -> shopFragment
        State.SUPPORT -> supportFragment
        State.MORE -> moreFragment
        null -> null
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        logError("onRestoreInstanceState")
        // Falls back to HOME when the bundle holds no saved name, for example when
        // onSaveInstanceState ran before any tab was chosen and stored null.
        val stateName = savedInstanceState.getString("selected_state") ?: State.HOME.name
        logError(stateName)
        // valueOf throws for a name that matches no constant, so renaming a State would break
        // restoring bundles saved under the old name.
        setState(State.valueOf(stateName))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        logError("onSaveInstanceState ${state?.name}")
        // Stores the enum name, which onRestoreInstanceState reads back.
        outState.putString("selected_state", state?.name)
        outState.putString(
            "WORKAROUND_FOR_BUG_19917_KEY",
            "WORKAROUND_FOR_BUG_19917_VALUE"
        )
    }

    // Back is tried in order: the activity's fragment back stack, then the visible tab fragment's
    // own handling. Only if both decline does it exit from HOME, or jump to HOME from any other
    // tab. Example: on SHOP with nothing stacked, one back press selects HOME and a second one
    // leaves.
    override fun onBackPressed() {
        if (!supportFragmentManager.popBackStackImmediate() && !backStackOnBackPressed()) {
            if (state == State.HOME)
                super.onBackPressed()
            else
                setState(State.HOME)
        }
    }

    // Lets the current tab fragment consume back only while it is visible. A hidden or missing
    // fragment yields false.
    private fun backStackOnBackPressed() =
        getFragmentFromState(state)?.let { it.isVisible && it.onBackPressed() } ?: false

    override fun onStart() {
        super.onStart()
        // On recreation the field is still null here, because onRestoreInstanceState runs after
        // onStart. HOME is therefore selected first, and the restored tab replaces it right after.
        if (state == null) {
            setState(State.HOME)
        }
        // These subscriptions are made again on every start and collected in the shared
        // disposable.
        subscribeToLoginChanges()
        subscribeToLanguageChanges()
        subscribeToKeyboardChanges()
        subscribeToBalanceChanges()
        handleIntent()

        // When the stored login demands a password change, pushing true reaches every
        // loggedInSubject subscriber, including the one just made above, which resends the push
        // token.
        applicationContext?.let {
            val loginResponse =
                Preferences.loginPref.getValue(it) as LoginResponse?
            if (loginResponse?.shouldChangePassword == true) {
                Preferences.loggedInSubject.onNext(true)
            }

        }
    }

    // Each new balance snapshot updates the home-screen widget and puts the new-notification count
    // on the more tab.
    private fun subscribeToBalanceChanges() {
        homeViewModel.balancesSubject
            .subscribe({ balances ->
                updateWidget()
                refreshTabs(balances.newNotifications)
            }, Throwable::printStackTrace)
            .addTo(disposable)
    }


    // False restarts the activity on the current tab. True registers this device's push token with
    // the backend.
    private fun subscribeToLoginChanges() {
        Preferences.loggedInSubject
            .subscribe({
                if (!it) {
                    restartAppAfterLogout(state)
                } else {
                    sendFCMTokenToBackend()
                }
            }, {
                Log.e("Login error", it.localizedMessage)
            })
            .addTo(disposable)
    }

    private fun sendFCMTokenToBackend() {
        // The token arrives asynchronously and is uploaded only on success. Upload failures are
        // only printed.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { newToken ->
            val idToken = newToken.toString()
            appService.sendPush(PushToken(idToken))
                .subscribe({}, Throwable::printStackTrace)
                .addTo(disposable)
        }
    }


    // On a language change, each tab view is set up again with the last known count, or 0 when no
    // balance has arrived yet.
    private fun subscribeToLanguageChanges() {
        (application as App).languageSubject
            .subscribe({
                refreshTabs(homeViewModel.balancesSubject.value?.newNotifications ?: 0)
            }, Throwable::printStackTrace)
            .addTo(disposable)
    }

    // Watches the mainContent view so the bottom bar is hidden while the soft keyboard is open and
    // shown again once it closes.
    private fun subscribeToKeyboardChanges() {
        KeyboardManager(
            this,
            findViewById(R.id.mainContent)
        )
            .status()
            .subscribe {
                toggleTabsVisibility(KeyboardStatus.CLOSED == it)
            }
            .addTo(disposable)
    }


    // Starts a fresh MainActivity and passes the current tab name as navigation_uri. For example,
    // on SHOP the extra is "SHOP", which navigate splits into one segment and navigateTo maps back
    // to State.SHOP.
    private fun restartAppAfterLogout(state: State?) {
        val intent = Intent(this, MainActivity::class.java).apply {
            state?.let { putExtra("navigation_uri", it.name) }
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Finishes this instance before starting the new one. overridePendingTransition(0, 0)
        // suppresses the exit animation.
        finish()
        overridePendingTransition(0, 0)
        startActivity(intent)
    }


    private fun toggleTabsVisibility(value: Boolean) {
        mainBottomNavigation.gone(!value)
    }

    // Tab positions equal State ordinals because setupTabs adds one tab per constant in order.
    // Only the MORE tab gets the count; every other tab is reset to 0.
    private fun refreshTabs(notificationCount: Int?) {
        State.values().forEachIndexed { index, item ->
            mainBottomNavigation.getTabAt(index)?.customView?.let {
                if (it is CustomTabView) {
                    if (item == State.MORE) it.setup(notificationCount)
                    else it.setup(0)
                }
            }
        }
    }

    // Rebuilds the bar from State, selects the current tab (or HOME when state is null), then
    // replaces the previous listener with a new one. onCreate passes null as the previous
    // listener, so this first selection runs with no listener attached and does not reach
    // setState.
    private fun setupTabs(tabListener: TabLayout.OnTabSelectedListener?): TabLayout.OnTabSelectedListener {
        mainBottomNavigation.removeAllTabs()
        State.values().forEach {
            // Each tab is tagged with its State, which onTabSelected reads back.
            mainBottomNavigation.newTab()
                .setCustomView(CustomTabView(this, it.imageRes, it.textRes))
                .also { tab -> tab.tag = it }
                .also { tab ->
                    mainBottomNavigation.addTab(tab)
                }
        }
        state?.let {
            mainBottomNavigation.getTabAt(State.values().indexOf(it))?.select()
        } ?: mainBottomNavigation.getTabAt(State.values().indexOf(State.HOME))?.select()

        tabListener?.let {
            mainBottomNavigation.removeOnTabSelectedListener(it)
        }

        return object : TabLayout.OnTabSelectedListener {

            /**
             * Reselecting the active tab asks its fragment to refresh.
             */
            override fun onTabReselected(tab: TabLayout.Tab) {
                getFragmentFromState(state)?.refresh()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // Selecting top-up while signed out reselects the previous tab and opens login
                // instead, leaving state unchanged.
                if (isTopupUnauthorized(tab.position)) {
                    state?.let {
                        // Ordinal serves as the tab index, which holds because tabs follow State
                        // order.
                        mainBottomNavigation.getTabAt(it.ordinal)?.select()
                    }
                    navigateToLogin(R.string.topup, LoginTutorial.TOPUP)
                } else {
                    // Pops every back-stack entry with staggered delays. With 3 entries the pops
                    // run at 0, 200 and 400 ms. The count is read once, and setState below runs
                    // before the delayed pops.
                    val count = supportFragmentManager.backStackEntryCount
                    for (i in 0 until count) {
                        Handler().postDelayed({
                            supportFragmentManager.popBackStack()
                        }, (200L * i))
                    }
                    setState(tab.tag as State)
                }
            }
        }.also {
            mainBottomNavigation.addOnTabSelectedListener(it)
        }
    }

    // True whenever a login value is stored, the same sign-in test used across this class.
    fun isLoyaltyAuthorized() =
        Preferences.loginPref.getValue(this) != null


    // True only for the top-up position while signed out. Position 1 signed out gives true;
    // position 2, or position 1 signed in, gives false.
    fun isTopupUnauthorized(position: Int) =
        position == State.TOPUP.ordinal && Preferences.loginPref.getValue(this) == null

    fun getState() = state

    // Does nothing for null or for the current state, and refuses top-up while signed out.
    // Otherwise it selects the tab, hides the old fragment, shows the new one and records the
    // state.
    fun setState(value: State?) {
        if (state != value && value != null) {
            val index = value.ordinal
            if (!isTopupUnauthorized(index)) {
                // A tab click reaches here from onTabSelected with its tab already selected. The
                // isSelected check stops the tab from being selected a second time.
                mainBottomNavigation.getTabAt(index)?.let {
                    if (!it.isSelected) it.select()
                }

                getFragmentFromState(state)?.let { hideFragment(it) }
                // Never null here, since value is non-null and every non-null state maps to a
                // fragment.
                getFragmentFromState(value)!!.also {
                    showFragment(it)
                    // Each accepted tab switch is reported as a screen view.
                    TrackerUtils.trackBaseFragmentScreen(it)
                }
                state = value
            }
        }
    }


    // Checks three kinds of intent in order, and the first match wins. An https link containing
    // "top-up" opens the OnGo dialog. A navigation_uri extra is routed by path. A navigation_home
    // extra selects HOME.
    private fun checkForDeepLink(intent: Intent?) {
        intent?.let {
            if (it.scheme == "https") {
                val uri = it.data
                // Matches by plain substring on the whole URI, so "top-up" anywhere in the path or
                // query counts.
                val isDeepLink = uri?.toString()?.contains("top-up")
                logError(uri?.toString())
                if (isDeepLink == true) showOngoDialog()
            } else if (it.hasExtra("navigation_uri")) {
                val uri: String = it.getStringExtra("navigation_uri")!!
                navigate(uri, intent)
            } else if (it.hasExtra("navigation_home")) {
                navigateToTab(State.HOME)
            }
        }
    }

    // Splits the path on "/" and delivers one segment every 200 ms on the main thread, so each
    // step's transactions settle before the next. For "more/notifications", "more" arrives at
    // about 200 ms and selects MORE, then "notifications" arrives at about 400 ms.
    fun navigate(uri: String, intent: Intent?) {
        Observable.fromIterable(uri.split("/"))
            .zipWith(
                Observable.interval(200, TimeUnit.MILLISECONDS),
                BiFunction { item: String, _: Long -> item })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                (getFragmentFromState(state)?.getTopFragment() as NavigationCallback?
                    ?: this).navigateTo(
                    it,
                    intent
                )
            }, Throwable::printStackTrace)
            .addTo(disposable)
    }


    // Undoes the receiver registration from onCreate and ends the badge subscription from
    // checkNewNoti.
    override fun onDestroy() {
        this.unregisterReceiver(notificationReceiver)
        newNotiCountDisposable?.dispose()
        super.onDestroy()
    }

    // Intents delivered to an already running instance go through the same link routing as the
    // launch intent.
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        checkForDeepLink(intent)
    }

    /* Navigation Helper */

    private fun showFragment(fragment: Fragment) {
        // Show and hide are committed as separate transactions. setState commits the hide before
        // the show.
        supportFragmentManager.beginTransaction()
            .show(fragment)
            .commit()
    }

    private fun hideFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .hide(fragment)
            .commit()
    }

    /* Navigation callbacks */

    override fun navigateToTab(state: State) = setState(state)

    override fun navigateToHelp() {
        TODO("not implemented")
    }

    override fun navigateToProduct(productId: Int) {
        TODO("not implemented")
    }

    // With a tag, pops back to and including that entry; flag 1 is the inclusive pop flag. If no
    // entry was popped, it falls back to the normal back handling. Without a tag, it always uses
    // the normal back handling.
    override fun navigateBack(tag: String?) = if (tag != null)
        if (!supportFragmentManager.popBackStackImmediate(tag, 1))
            onBackPressed()
        else Unit
    else onBackPressed()


    override fun navigateToDialogMap() {
        showDialogFragment(AmaraMapFragment())
    }

    override fun navigateToPlan(planId: Long, planName: String, plan: PlanItemInfo) {
        showDialogFragment(ShopPlanDetailsFragment.getInstance(planId, planName, plan))
    }

    override fun navigateToDevice(deviceId: Long, deviceName: String, device: DeviceItemInfo) {
        showDialogFragment(ShopDeviceDetailsFragment.getInstance(deviceId, deviceName, device))
    }

    override fun navigateToTopupOk(amount: String) {
        showDialogFragment(TopupOkFragment.getInstance(amount))
    }

    override fun navigateToTopupOnGo(amount: String) {
        // Builds the OnGo URL for the amount, appends each configured header as a query parameter,
        // and hands the URI to any app that can view it.
        val url = Config.getOngoUrl(amount)
        val uri = Uri.parse(url)
            .buildUpon()
        Config.getOngoHeaders(this).forEach { (key, value) ->
            uri.appendQueryParameter(key, value)
        }
        val intent = Intent(Intent.ACTION_VIEW, uri.build())
        startActivity(intent)
    }

    private fun showCreditCards(amount: String, cards: List<TopupCreditCard>) {
        showDialogFragment(TopupCardsFragment.getInstance(cards, amount))
    }

    override fun navigateTo2C2P(amount: String, paymentOption: My2c2pSDK.PaymentOption) {
        when (paymentOption) {
            // For card payments, saved cards are fetched first with a progress indicator. With no
            // cards the payment starts directly with a new card; otherwise the card picker opens.
            My2c2pSDK.PaymentOption.CREDIT_CARD -> {
                appService.getCreditCards()
                    .attachProgressInterface(this)
                    .subscribe({
                        if (it.isEmpty()) {
                            topupCreditCard(amount, null)
                        } else {
                            showCreditCards(amount, it)
                        }
                    }, Throwable::printStackTrace)
                    .addTo(disposable)
            }
            else -> {
                // Every other payment option skips the card step and uses no stored card.
                preparePaymentInfo(amount, null, paymentOption)
            }
        }
    }


    // Called with a stored card id chosen in the picker, or null to pay with a new card.
    override fun topupCreditCard(amount: String, storedCardUniqueID: String?) {
        preparePaymentInfo(amount, storedCardUniqueID, My2c2pSDK.PaymentOption.CREDIT_CARD)
    }


    private fun preparePaymentInfo(
        amount: String,
        storedCardUniqueID: String?,
        paymentOption: My2c2pSDK.PaymentOption
    ) {

        // Creates a backend transaction for the amount, then hands its code and description to the
        // SDK. If the request fails, the error is only printed and no payment starts.
        appService.topupCreditCard(TopupCreditCardRequest(amount))
            .subscribe({ transaction ->
                initiatePayment2C2P(
                    amount,
                    transaction.uniqueTransactionCode,
                    transaction.desc,
                    storedCardUniqueID,
                    paymentOption
                )
            }, Throwable::printStackTrace)
            .addTo(disposable)
    }


    override fun navigateToTopupAmount(type: TopupFragment.TopupType) {
        showDialogFragment(TopupAmountFragment.getInstance(type))
    }

    override fun navigateToMobileWallet() {
        showDialogFragment(MobileWalletFragment())
    }

    override fun navigateToGetOtcSuccess(bundle: Bundle) =
        showDialogFragment(
            GetOtcSuccessFragment.getInstance(bundle),
            animationRes = FragmentAnimation.ENTER_RIGHT_EXIT_RIGHT
        )

    override fun navigateToTopupVoucher() {
        showDialogFragment(TopupVoucherFragment())
    }

    override fun navigateToTopup() {
        // Index 1 is the TOPUP position in State order. Selecting it goes through onTabSelected,
        // so the login gate still applies.
        mainBottomNavigation.getTabAt(1)?.select()
    }

    override fun navigateToPhoneVerification() {
        // Pushes onto the current tab fragment, replacing what it shows.
        getFragmentFromState(state)?.let { it.showFragment(PhoneVerificationFragment(), replace = true) }
    }

    override fun navigateToShopDetails(shop: Shop) {
        // Opens the details only after ShopDetails.get succeeds. On the more tab the screen is
        // pushed onto that tab's stack; elsewhere it opens as a dialog fragment with the extra
        // false argument.
        ShopDetails.get(shop, appService).attachProgressInterface(this)
            .subscribe({
                if (state == State.MORE) getFragmentFromState(state)?.showFragment(
                    ShopDetailsFragment.getInstance(
                        shop
                    )
                    , animation = FragmentAnimation.ENTER_RIGHT_EXIT_RIGHT
                )
                else
                    showDialogFragment(
                        ShopDetailsFragment.getInstance(shop),
                        FragmentAnimation.ENTER_RIGHT_EXIT_RIGHT,
                        false
                    )
            }, Throwable::printStackTrace)
            .addTo(disposable)

    }

    override fun navigateToShowOnMap(shop: Shop) {
        showDialogFragment(
            ShopDetailsMapFragment.getInstance(shop),
            FragmentAnimation.ENTER_RIGHT_EXIT_RIGHT
        )
    }

    override fun navigateToExternalMaps(shop: Shop) {
        // Opens turn-by-turn navigation in Google Maps when that package is installed; otherwise
        // opens its store page. For a shop at 16.8,96.1 the URI is google.navigation:q=16.8,96.1.
        if (isAppInstalled(this, "com.google.android.apps.maps")) {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("google.navigation:q=${shop.latitude},${shop.longitude}")
            )
            intent.setPackage("com.google.android.apps.maps")
            startActivity(intent)
        } else {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps")
                )
            )
        }
    }

    // Shown for a top-up link. It uploads the last known location, if any, and shows a message
    // dialog; closing the dialog navigates back.
    private fun showOngoDialog() {
        val fusedLocationClient =
            LocationServices.getFusedLocationProviderClient(this)
        fusedLocationClient.lastLocation
            .addOnSuccessListener { location: Location? ->
                if (location == null) return@addOnSuccessListener
                val latLng =
                    LatLong(
                        location.latitude.toString(),
                        location.longitude.toString()
                    )
                appService.uploadLatLong(latLng)
                    .subscribe(
                        {},
                        { it.printStackTrace() })
                    .addTo(disposable)
            }

        val dialogView: View = View.inflate(this, R.layout.view_top_up_ok_fail, null)
        val dialog = AlertDialog.Builder(this).setView(dialogView).show()
        dialogView.findViewById<FontAwareTextView>(R.id.failOKText)
            .setText(resources.getText(R.string.topup_onGo_dialog))
        dialog.setView(dialogView)
        // Closing by back or by tapping outside runs navigateBack through this listener.
        dialog.setOnDismissListener {
            navigateBack(null)
        }
        dialogView.findViewById<LinearLayout>(R.id.dismissfailButton)
            .setOnClickListener {
                navigateBack(null)
                // The button clears the listener before dismissing, so navigateBack runs once, not
                // twice.
                dialog.setOnDismissListener(null)
                dialog.dismiss()
            }
    }

    private fun isAppInstalled(context: Context, packageName: String): Boolean {
        var appInstalled: Boolean
        try {
            // getApplicationInfo throws NameNotFoundException for a package that is not present,
            // which maps to false.
            context.packageManager.getApplicationInfo(packageName, 0)
            appInstalled = true
        } catch (e: PackageManager.NameNotFoundException) {
            appInstalled = false
            e.printStackTrace()
        }
        return appInstalled
    }


    override fun navigateToChangePassword() {
        getFragmentFromState(state)?.let { it.showFragment(ChangePasswordFragment(), replace = true) }
    }

    // Opens login as a dialog fragment. The title and tutorial tell it which feature asked for
    // sign-in.
    override fun navigateToLogin(titleRes: Int, tutorial: LoginTutorial?) = showDialogFragment(
        LoginFragment.getInstance(titleRes, tutorial),
        animationRes = FragmentAnimation.ENTER_RIGHT_EXIT_RIGHT
    )

    override fun navigateToBioLogin(
        success: () -> Unit,
        titleRes: Int,
        type: LoginTutorial?
    ) = showDialogFragment(
        BioMetricFragment.getInstance(
            titleRes,
            type
        ),
        animationRes = FragmentAnimation.ENTER_RIGHT_EXIT_RIGHT
    )

    override fun navigateToResetPassword() =
        showDialogFragment(
            ResetPasswordFragment(),
            animationRes = FragmentAnimation.ENTER_RIGHT_EXIT_RIGHT
        )

    override fun navigateToDemo(tutorial: LoginTutorial) =
        showDialogFragment(
            YoutubeFragment.getInstance(tutorial),
            animationRes = FragmentAnimation.ENTER_RIGHT_EXIT_RIGHT
        )

    // Data gifting needs a login. When signed out it opens login with the data gifting tutorial
    // instead.
    override fun navigateToDataGifting() = goToFragmentOrLogin(
        DataGiftingListFragment(),
        R.string.more_dataGifting,
        LoginTutorial.DATA_GIFTING,
        true
    )

    override fun navigateToAddFriend() {
        // Pushes onto the current tab fragment, replacing what it shows.
        getFragmentFromState(state)?.let { it.showFragment(AddFriendFragment(), replace = true) }
    }

    override fun navigateToGiftDataToFriend(friend: DataGiftingFriend) {
        getFragmentFromState(state)?.let {
            it.showFragment(DataGiftingFragment.getInstance(friend), replace = true)
        }
    }

    override fun navigateToLiveChat() =
        startActivity(ChatBotActivity.getIntent(this))

    override fun navigateToLoyalty() {
        startActivity(Intent(applicationContext, LoyaltyActivity::class.java))
    }

    override fun navigateToBrand(brandId: Long, brandName: String) {
        // Pushes the device list for one brand onto the current tab fragment.
        getFragmentFromState(state)?.showFragment(
            DeviceCompatibilityFragment.getInstance(
                brandId,
                brandName
            ), replace = true
        )
    }

    override fun navigateToAboutCompany() {
        getFragmentFromState(state)?.let { it.showFragment(AboutCompanyFragment(), replace = true) }
    }

    // The same login gate as data gifting, with the notifications title and tutorial.
    override fun navigateToNotifications() =
        goToFragmentOrLogin(
            NotificationsFragment(),
            R.string.more_notifications,
            LoginTutorial.NOTIFICATIONS,
            true
        )

    // Promotions reuse the notifications tutorial when login is required.
    override fun navigateToPromotion() =
        goToFragmentOrLogin(
            PromotionFragment(),
            R.string.more_promotion,
            LoginTutorial.NOTIFICATIONS,
            true
        )

    // Profile is gated the same way, with its own title and tutorial.
    override fun navigateToProfile() =
        goToFragmentOrLogin(
            MyProfileFragment(),
            R.string.more_myProfile,
            LoginTutorial.MY_PROFILE,
            true
        )

    // Purchase history is gated the same way.
    override fun navigateToPurchaseHistory() =
        goToFragmentOrLogin(
            PurchaseHistoryFragment(),
            R.string.more_purchaseHistory,
            LoginTutorial.PURCHASE_HISTORY,
            true
        )


    // Usage history is gated the same way.
    override fun navigateToUsageHistory() =
        goToFragmentOrLogin(
            NewUsageHistoryFragment(),
            R.string.more_usageHistory,
            LoginTutorial.USAGE_HISTORY,
            true
        )

    override fun navigateToMap() {
        // Loads all shops, with an empty query string, behind a progress indicator, and pushes the
        // map only after the load succeeds.
        Shop.getAll(appService, "")
            .attachProgressInterface(this)
            .subscribe({
                getFragmentFromState(state)?.showFragment(AmaraMapFragment())
            }, Throwable::printStackTrace)
            .addTo(disposable)
    }

    override fun navigateToRegistration() {
        // Request code 23 is matched in onActivityResult for registration results.
        startActivityForResult(Intent(this, NewRegistrationActivity::class.java), 23)
    }

    override fun navigateToNotification(item: Notification, source: String?) {
        // Chooses a viewer by media type. Video and link both use VideoFragment and image uses
        // PhotoFragment. A null type shows nothing, and for any typed item mediaUrl must be
        // non-null.
        val fragment = when (item.mediaType) {
            Notification.Type.video -> VideoFragment.getInstance(
                item.mediaUrl!!,
                item.text,
                source,
            )
            Notification.Type.image -> PhotoFragment.getInstance(
                item.mediaUrl!!,
                item.text,
                source,
            )
            Notification.Type.link -> VideoFragment.getInstance(
                item.mediaUrl!!,
                item.text,
                source,
            )
            null -> null
        }
        fragment?.let { showDialogFragment(it) }
    }

    override fun navigateToDeviceCompatibility() {
        getFragmentFromState(state)?.showFragment(BrandDeviceCompatibilityFragment(), replace = true)
    }

    override fun navigateToTickets() {
        // Pushes onto the current tab without replace, unlike most screens here.
        getFragmentFromState(state)?.showFragment((TicketsFragment()))
    }

    override fun navigateToFaq() {
        getFragmentFromState(state)?.showFragment(FaqFragment())
    }

    // Shared sign-in gate. When signed in, the fragment is pushed onto the current tab; when
    // signed out, login opens with the given title and tutorial, and the fragment built by the
    // caller is never shown.
    private fun goToFragmentOrLogin(
        fragment: BaseFragment,
        loginTitleRes: Int,
        tutorial: LoginTutorial,
        replace: Boolean = false
    ) {
        if (Preferences.loginPref.getValue(this) != null) getFragmentFromState(state)?.showFragment(
            fragment,
            replace = replace
        )
        else
            navigateToLogin(loginTitleRes, tutorial)
    }

    // Configures the SDK and launches its payment UI. The result comes back to onActivityResult
    // under REQUEST_2C2P.
    private fun initiatePayment2C2P(
        amount: String,
        uniqueTransactionCode: String?,
        desc: String?,
        storedCardUniqueID: String?,
        paymentOption: My2c2pSDK.PaymentOption
    ) {
        My2c2pSDK("MIAGCSqGSIb3DQEHA6CAMIACAQAxggGoMIIBpAIBADCBizB+MQswCQYDVQQGEwJTRzELMAkGA1UECBMCU0cxEjAQBgNVBAcTCVNpbmdhcG9yZTENMAsGA1UEChMEMmMycDENMAsGA1UECxMEMmMycDEPMA0GA1UEAxMGbXkyYzJwMR8wHQYJKoZIhvcNAQkBFhBsdXNpYW5hQDJjMnAuY29tAgkA6a0e/lQFe58wDQYJKoZIhvcNAQEBBQAEggEAE4Nk65AnXKoU3I6J/h/rU8InTZxcQoAI1EEdKq2DmFp/m/DtMy3fvt528caPv7egBNf53CC9eH2nkWo+YOXNfDrbYLU+G6UaexmJ1IIOmwMhr4Zg8d/FGIXKPos5KhAN03RbDg3YDNm4xJBLcWD69ZhF5jiEO3SwYVzpkhSlzWduqPjBqVS7ye2RafDPX2OUFikybN0B8QVS+7LJv1ljVx+bMLxlnLRPZxeuMTDHS57Kb4QG354km1D6qWPd4HzcD4za5p2NtuMmMPxnxpKkumX3aX76beSVqZHncFeBhr09OhnRzSjhw5ESIsCdHe4oppTGV8uC2m26zKElUEF8IjCABgkqhkiG9w0BBwEwHQYJYIZIAWUDBAECBBCSO3H5m/6Vk9rA3Ojdz+4ioIAEggPoL3QgZSRHwOmIbNEGioJqZpZBe5QUtbm0R55na0BcecZfuOsvwPJBs9pf6Kc3iDhRiSW5HRnioVKWXOJ7DwE8xgugiTLBq47b6z9T3Z4/z94DEzEBe8Dzrs7twmZrBO0jqzovSDUmpH31k0v9fW+DGYN9jKVnaMkyN+zuS7mZqokzNw65m0Nb2bpoQ4XT5sslz7OrdHEWMv6/ZJk3WoazmzycIUaPPAJNEy8My53VLsM/SkgAVHYU0W6GnLeRYP3TybVlhvtvJmdtWaX35OJt2HSbXo4kb/lOgKLwL8U0SVFCzYmZkTOvA4kKne7Xt+VHAP2ltZL/Fhv0P6vNCrLpfzGw4j9VvKJoq8rhiZezaFpMJ9KKVsKH/RdqyFK6Z44YF3BVBR5WAgvXvhZiXTaVqRe4bfAcB8+w+8nTjqar4FokepKrC7nMYUetSE4EEL/h5A2TGtagVs/Jaa05fh56Tae0C7djMPPiDZc7oFCnbT48yrRBED3qIhyk9da240Ogu9Cp3vB4R2zVPO/+uGOJQvmI9qc4ee7QnpQNYy31pnCSJHUhD6JkgEgBv0VGrRx0yUV+WwfitV+rDadA/Nay5G7DmT/dq1lem8jpLgV9zZZeB1l0m/ItFx43UMvfGkM/ewNptWbqRS7SfsqmSVXi08u4r0h73ZpBPXi7xxBfG5TkovgVjnV6qb0/RuetW5UOkRQ4pHvL00yW/EGrYwozjGqr2YbioCUqKYFz5sEouFfEvyDImd36UOg6sd1wtsBjyHxFwESBFAIKYqHETbAtCPndxK9m3nLgnDsXzHZuQc2iv4KA3p10w8YnAhP+lIAvXncbWNoe23q+txxuk+l4xYzIKar1XfTJcAExDlDmvGiHW5rp/l9xaYD8HJixGXAExMnhCrBoupyFN3PAiFTy8og4E4Ebgj0Mr4tlaSWIJXavN/RJU6MviMiUFd1ZzeFm8qyRWbLNrxRY0GoYIn819OO9/+iR9YAOmEOzFCYYe7EJZTTTGPDA/PamEsK5QpR5kM4aCPEyIG+XytYgiNWLDTXUakscGkiOOsDKj/9TANDCjMLpJHzDKOzl+yKKvKZoTXIJhDGPDCpukyE+D3YS1vVmXt1oItl3vYcgkRoflJOUk0s1uuhS/SxL8CcWCPZOkZs2GRJAOEqkf7HxvfwcinqaJoiPc9bMy0SLg+DoLykcGnpkjjpkhApuKH6FKbQKT5Ggn0WdL1WoFGVWT15AlRdz8nMiDIfQwWOiTCtUp/83ROWF4daM/jkmquXnkG4y5wzocElZiEZc0EMTHc+JB2jGnHPI/zUrIVNgoBvAi9t00sforJvJEQSCA+jVGUI6ELlYuo3pvQho3IRsKHnC4L7VxupgSqP8K5eh0e/wPL0tVTRUXEj/zwW3/2h/8NxnPAsYPMSA1TLvHWypo+SAh09eIJGfw/sFQBRG9oWQvf+Tb/2ZIFzo+DgjqOYnZBZRTIbsTOt3pk16GCik28pBIbM4nHhwtz4pZuvUPfeThOcdtED09YVnh4/dJgrHeS8gLInb5pqcEsQnY5bC9/QbjHZOFbOf2QCauejnNMkQ1hHZjd54BCWYf4n151BDkKembySqAS5290du98wv8esNEIgmhswnIRQz1H6roJ5AQjDKNMTun3YTv885z65Rf3T88kCUf0jLiRvGQh6vyv6+tI13Xnl7eJR2mhRNla7K8sawXcq17s3aLFNPiDLDQBZhWYNxB8ecQClNEnsFTr3k1SP+LqZrUz/qyrw0RAj2okLwo0Pt+NYnok6fd7HeqWhPaCRESje2OF0xxXEF8jwFN1lzBRitkd8pMk3MCR4C6G55iBrEHFFoOH0/h60LZ6whdaZh2wOKugZgQ6ajY5qhbIle4gwOhIMrUFDx+bXXzwTKL1wErMAtTpjCGgAyu7nqddtIOCEQqJ+pt3MrAOBiZuTvQAvdUU4UZ9FK8o0Rxxo7ZxakEHUZZv2+yPye8vLvqCO+HW89BxmgqKzvuP4Vv2tKZa4x8PVLx6ksMJ86zmBFE64aiC4QXpARh/yiUbaspPs8hFasBnp5YrrbTjFNs83ysg+7v7NWwicgmR9Yy6UzCf9UaPGvglchURHxDR6zkf91CTDVdy2PTSySwwh8AfCzyYUP/H4vlBryzvcB6BIFHRr/wk42t5Vf2m4Oq+LK1DkGR73V2cAK0YQvaF1bZUgAHoE2srvU55pKbOiVbcgEFhddOj95KSql3vOqxlBAz0Cbd1Gkz0GGrFszq10g5A3FqpPrSYBFw1Gq5UImRZjM6TyIutiMwuUW8iPsvd2+txyYNuP7VpN5/Wtk3uI9r66VTgjmXWrhClTcLwvCA7gJtHXv52kSDDp2RTMlS70AW63hvHsCCl5vuyW+JOyDYF0jl+faohPb1G3pVcgRQ6VXVoBF/bvEf+zBnHycX16IxdWISC74+++0EzEjPBb0YGTKKhoPiwviDLJRelp+YKOnIRosXLnGJyZrhDFaui/+3qt2kMVuhwfFJ3zbT45SeJFr/0N9qLQF6eDq+ZS/J5EGcmINol3doV4L+2IvQNwhbxbZrTy/usZkVsBVWkW84oqbHH+NSadMi5tL56aziceQbv0bY+Oqg7ibYkf29GITHDP0yLVlYYiCX16Qu980+8rEZMlLfS+4UVJUGc4Hd/VLcSFyBIID6CA5QV4S+0b70RF7gr4AQaxZtUTMwdftzmU824K9LdUvjAhWQU1wosmDDDlRh1fWULfqrULVyYrUTdf3EAv3WGUjyGVzVttr3mcRs3ZB1Z5uiGLa8Z7b1/bIkA8ObTVivCDzXtAxVN9SCWuzeMZeWP7jymh+bhHmJH2hkaUPNPL8jwfY/4RECUdbonmkS5f5tLaeM1vwzXhfA9DzOTvDcBgD0nNX0y9k0T6gKPORsTR5d6s2DekGO4eTwOsx4T7mgOpPWO4/bR4dM2MfAyweuaVy8GPSth5bFLjLYgLRh+lGOyRMNsNbWtG1EcHQEdxOVHVnM86PhVSPjbFXA/l/S/+29DDf+FLkuOMg19PaEu3ItiLM0ZYclGCdXZGE2BaWORACEYH0x8yUSqdB87cTLmHmrVi9AIAxI/FCAVKS87tE/E21mAzImiC+PdyUIApOoiMJHHp/TMvkgMmv8pVJVrZN5sv4fFiEf9J8prMNtdmK7anEA8qIp3yBdN1nDlj338lVO8iakvy7b570HXv9xEvGyoY9/qbXkCCxhCuSdMcbHg3lNkrMCOovN3PsdspAkIcDB2OplHTTr9e3qMj87/4+/oMai5JOLnghQYsNTnwb0z0gO8FwR4GnYnrEk73xOOHDNSBs4TrwDq/ZT1Tbp+rMRHo660q+J1o/a62wS0tpnpHnArS64bVKV+Q1SP0E8eJ9eNODYlkZlJEqysh7gLddYv5h+qs9gI93jEa2J/ILDL6Qj3jFy66pPO6xW8hXw3TCKs4AV+yKhQ8bFUKrdLopgXAXKEd6UxFJOUD1+8s8FrlCoJQosydssTAdo9SXOv3EPTcKg/RSA/2PApqmlCoPq7YhJ8vGTi4KFs8KCKJIqJGWE8qsV7HdErGbwVoFQCbcKHJp9PbrTDtHa5Qmg3+8iWXOHKSfVrgM+zKZnbB5JU8A5QD8ELTf04PUnXngpd6cG348b1rvohH8KKh36vKP22cMNveSqQAnytR16RToJeP+h+Z9O7cVivsJPbv0a0hm1M634/Sws/p28rMBy9NzTiAhpBhGNvrAAlztwlus/4oZkSjG02RJZH9cucjxpRkoR9In4HO3VWoWdkSnFSAoJ2BkWbQuO/fLPVIaHkPXY3bqydZ8LhX/TcHmOQOQPiplwojqIq27yLda6nXJ0pTM4fVmO3alPTY0bBk3El9iqe6pxCZycYykaT/iXQxte/9Rvlyc8NCZCRym1vX+rjuqheUOhaQhxVkSwMiFBxtXBpGjA5IglaVOFRly2Q3Q+QcQoz5YvrXDfqhUn6VrWbW1AK6unMa1ZrKYlBzYaIcRXwzRXRp1/2AEgag7B9McjG69zfWEW1CtjHPgbhzqhjyUbl0+tJ6UHDPLKOsnRhS1714Vj/U4iicGpfTj0HTfbs+Gucqb6kfNAIfJorX1MzF4PqbwZe4sO3URMGch6fL15FJShW8ElRo+cXbtPktG22+uhM6f5BiDUyf0X9Vovzzobmq13sVXyFKJtbHA4OAipLJxq+shNKXcCgp9u6koBhEA6l7OID8VmO8usGzKu5k57DsAAAAAAAAAAAAA").apply {
            version = "9.4"
            merchantID = "YOUR_2C2P_MERCHANT_ID"
            this.uniqueTransactionCode = uniqueTransactionCode
            this.desc = desc
            // Throws NumberFormatException for text that is not a plain decimal. "10.50" gives
            // 10.5, but "10,50" throws.
            this.amount = amount.toDouble()
            currencyCode = "104"
            request3DS = "Y"
            secretKey = Config.secretKey
            paymentUI = true
            productionMode = true
            enableStoreCard = true
            this.storedCardUniqueID = storedCardUniqueID
            this.paymentOption = paymentOption
            // proceed is the last call, so every field above is set before the SDK starts.
            proceed(this@MainActivity, REQUEST_2C2P)
        }
    }

    // Broadcasts the standard widget update action to AmaraWidget with all of its current widget
    // ids. The array is empty when no widget is placed.
    private fun updateWidget() {
        val intent = Intent(this, AmaraWidget::class.java)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        val ids: IntArray = AppWidgetManager.getInstance(this.applicationContext)
            .getAppWidgetIds(ComponentName(this.applicationContext, AmaraWidget::class.java))
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        sendBroadcast(intent)
    }

    override fun navigateToContactList() {
        showDialogFragment(SelectContactsFragment())
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        logError(data)
        // Handles only successful payment results that carry data. An exception, such as missing
        // extras, is logged and nothing else happens.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_2C2P && data != null) {
            try {
                val response = data.extras!!.getParcelable<My2c2pResponse>("Response")
                // Only status "A" is treated as approved. Any other status is ignored without a
                // message.
                if (response?.status == "A") {

                    val fusedLocationClient =
                        LocationServices.getFusedLocationProviderClient(this)
                    fusedLocationClient.lastLocation
                        .addOnSuccessListener { location: Location? ->
                            if (location == null) return@addOnSuccessListener
                            val latLng =
                                LatLong(
                                    location.latitude.toString(),
                                    location.longitude.toString()
                                )
                            appService.uploadLatLong(latLng)
                                .subscribe(
                                    {},
                                    { it.printStackTrace() })
                                .addTo(disposable)
                        }

                    // The dialog's action pops back through the entry tagged "TopupFragment", or
                    // falls back to normal back handling when no such entry exists.
                    showSuccessDialog(
                        resources.getString(R.string.topup_2c2p_success)
                    ) {
                        navigateBack("TopupFragment")
                    }
                }
            } catch (e: Exception) {
                logError(e)
            }

        }
        // Registration results carry two independent flags, and both may be set.
        if (resultCode == Activity.RESULT_OK && requestCode == 23 && data != null) {
            try {
                val isSupport = data.getBooleanExtra("open_support", false)
                val refresh = data.getBooleanExtra("refresh_after_registration", false)
                if (isSupport) {
                    findViewById<RelativeLayout>(R.id.mainContent)
                        .post {
                            navigateToTab(State.SUPPORT)
                        }
                }
                if (refresh) {
                    // After registration, the push token is sent again and the current tab is
                    // asked to refresh its adapter.
                    sendFCMTokenToBackend()
                    getFragmentFromState(state)?.adapterRefresh()
                }
            } catch (e: Exception) {
                logError(e)
            }
        }
    }

    // Handles one path segment. It first tries the segment as a tab name, case-insensitively, so
    // "shop" selects SHOP. Names that are not tabs make valueOf throw, which is printed and
    // ignored, and then the screen names below are checked.
    override fun navigateTo(uri: String, intent: Intent?) {
        try {
            // Locale.ENGLISH keeps the uppercasing the same on every device locale. This local
            // state shadows the field.
            val state = State.valueOf(uri.toUpperCase(Locale.ENGLISH))
            navigateToTab(state)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        when (uri) {

            "notifications" -> navigateToNotifications()

            "notification" -> getCurrentIntentNotification(intent)?.let {
                navigateToNotification(
                    it,
                    intent?.getStringExtra("notification_source")
                )
            }


            "promotion" -> navigateToPromotion()

            "profile" -> navigateToProfile()

            else -> {
            }
        }
    }

    // Parses the notification extra with the shared Gson instance. Returns null when there is no
    // intent or no extra.
    private fun getCurrentIntentNotification(intent: Intent?): Notification? {
        intent?.let {
            it.getStringExtra("notification")?.let { notificationString ->
                return Api.gSon.fromJson(
                    notificationString,
                    Notification::class.java
                )
            }
            return null
        }
        return null
    }


    private fun handleIntent() {
    }


    /* Definitions */

    enum class State(val textRes: Int, val imageRes: Int) {
        /**
         * Constant order is the tab order: ordinals are used as tab positions, and navigateToTopup
         * relies on TOPUP being at index 1.
         */
        HOME(R.string.tab_home, R.drawable.ic_tab_home),
        TOPUP(R.string.tab_topup, R.drawable.ic_tab_topup),
        SHOP(R.string.tab_shop, R.drawable.ic_tab_shop),
        SUPPORT(R.string.tab_support, R.drawable.ic_tab_support),
        MORE(R.string.tab_more, R.drawable.ic_tab_more)
    }
}
