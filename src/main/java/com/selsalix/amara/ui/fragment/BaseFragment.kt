/*
 * Supplies the shared base for the app's screens: it wraps each subclass layout in a common shell,
 * with or without a toolbar, and builds that toolbar from fragment arguments that setToolbarItems
 * stores before creation. While the fragment is started, it listens for language changes on the
 * application's languageSubject, re-applies the locale and refreshes the toolbar title and font,
 * and it registers with EventBus. It also owns the logout flow (confirmation dialog, server
 * logout, login cleanup, widget refresh and activity restart), the location stream and several
 * custom dialogs. Navigation and progress calls are forwarded to the host activity captured in
 * onAttach, so they do nothing once the fragment is detached.
 */
package com.selsalix.amara.ui.fragment

import android.Manifest
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.ccpp.my2c2psdk.cores.My2c2pSDK
import com.selsalix.amara.AmaraWidget
import com.selsalix.amara.App
import com.selsalix.amara.BaseEvent
import com.selsalix.amara.Config
import com.selsalix.amara.Preferences
import com.selsalix.amara.R
import com.selsalix.amara.api.AppService
import com.selsalix.amara.api.ErrorResponse
import com.selsalix.amara.model.DataGiftingFriend
import com.selsalix.amara.model.DeviceItemInfo
import com.selsalix.amara.model.IpAddressBody
import com.selsalix.amara.model.Notification
import com.selsalix.amara.model.PlanItemInfo
import com.selsalix.amara.model.Shop
import com.selsalix.amara.ui.activity.BaseActivity
import com.selsalix.amara.ui.activity.MainActivity
import com.selsalix.amara.utilities.FontExtensions
import com.selsalix.amara.utilities.LoginTutorial
import com.selsalix.amara.utilities.NavigationCallback
import com.selsalix.amara.utilities.ProgressInterface
import com.selsalix.amara.utilities.TrackerUtils
import com.selsalix.amara.utilities.getIPAddress
import com.selsalix.amara.utilities.hideKeyboard
import com.selsalix.amara.utilities.processIfMyanmar
import com.selsalix.amara.utilities.setCurrentLocale
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.view.RippleButton
import com.patloew.rxlocation.RxLocation
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

abstract class BaseFragment : Fragment(), ProgressInterface, NavigationCallback {

    /**
     * Host activity captured in onAttach and cleared in onDetach; every navigation override
     * forwards through it with a safe call.
     */
    private var navigation: NavigationCallback? = null
    /**
     * Host's progress indicator, set and cleared at the same points as navigation; show and hide
     * do nothing while it is null.
     */
    private var progress: ProgressInterface? = null
    /**
     * String resource of the toolbar title, filled from arguments by getToolbarItems; 0 or null
     * means the title came from a plain string, so onLanguageChanged cannot re-resolve it.
     */
    open var titleRes: Int? = null
    open val trackerScreenName: TrackerUtils.ScreenName? = null

    /**
     * Resolved from the host on first use, so it must not be read before attach, and the host must
     * be a BaseActivity or the cast throws.
     */
    private val rxLocation: RxLocation by lazy {
        (activity as BaseActivity).rxLocation
    }

    /**
     * Same lazy host lookup as rxLocation; the first access needs an attached BaseActivity.
     */
    val appService: AppService by lazy {
        (activity as BaseActivity).appService
    }
    val getpayAppService: AppService by lazy {
        (activity as BaseActivity).getpayAppService
    }

    /**
     * Holds every subscription made by this class and its subclasses; onStop calls clear rather
     * than dispose, so the same container keeps accepting subscriptions after the next onStart.
     */
    val disposable: CompositeDisposable by lazy {
        CompositeDisposable()
    }

    /**
     * Subclasses return true to make the window resize for the keyboard while started; onStop
     * switches back to pan mode.
     */
    open val isResizable = false

    /**
     * Must run before onCreateView, because the toolbar is built only from the arguments Bundle;
     * existing arguments are reused so other keys the caller stored survive. Storing both the
     * resolved text and the resource id lets the title be re-resolved after a language change.
     */
    fun setToolbarItems(
        @DrawableRes iconRes: Int?,
        @StringRes titleRes: Int?,
        withLogout: Boolean = false,
        useSimpleToolbar: Boolean = true
    ) {
        val args = arguments ?: Bundle()
        iconRes?.let { args.putInt(KEY_ICON, iconRes) }
        titleRes?.let {
            args.putString(KEY_TITLE, getString(titleRes))
            args.putInt(KEY_TITLE_RES, titleRes)
        }
        args.putBoolean(KEY_USE_SIMPLE_TOOLBAR, useSimpleToolbar)
        args.putBoolean(KEY_LOGOUT, withLogout)
        arguments = args
    }

    /**
     * Plain-string variant: no KEY_TITLE_RES is written, so getToolbarItems later sets titleRes to
     * 0 unless an earlier call stored one, and a language change then leaves this title
     * untranslated.
     */
    fun setToolbarItems(
        @DrawableRes iconRes: Int?,
        title: String?,
        withLogout: Boolean = false,
        useSimpleToolbar: Boolean = true
    ) {
        val args = arguments ?: Bundle()
        iconRes?.let { args.putInt(KEY_ICON, iconRes) }
        title?.let { args.putString(KEY_TITLE, title) }
        args.putBoolean(KEY_USE_SIMPLE_TOOLBAR, useSimpleToolbar)
        args.putBoolean(KEY_LOGOUT, withLogout)
        arguments = args
    }

    /**
     * Reached from the languageSubject subscription set up in onStart, after the locale has been
     * re-applied, so getString here returns text in the new language; a titleRes of 0 is skipped
     * because it marks a title without a resource.
     */
    open fun onLanguageChanged(newLocale: Locale) {
        titleRes?.takeIf { it != 0 }?.let { titleRes ->
            view?.let { baseView ->
                val toolbar = baseView.findViewById<Toolbar>(R.id.baseToolbar)
                // Layouts without a toolbar, such as base_fragment_no_toolbar, do not have the
                // toolbar view, so a missing toolbar leaves the title unchanged.
                if (toolbar != null) {
                    val rawText = getString(titleRes)
                    val context = toolbar.context
                    toolbar.title = rawText.processIfMyanmar(context)
                    updateToolbarFont(toolbar, context) // Force font update
                }
            }
        }
    }

    /**
     * Matches the child by comparing its text with toolbar.title, so it must run after the title
     * is set; only the first match is changed.
     */
    private fun updateToolbarFont(toolbar: Toolbar, context: Context) {
        // Find the TextView showing the toolbar title and update its font once it has been laid out.
        for (i in 0 until toolbar.childCount) {
            val view = toolbar.getChildAt(i)
            if (view is TextView && view.text == toolbar.title) {
                // Posted so the typeface is applied after the current layout pass, in which the
                // toolbar may still be updating the title view.
                view.post {
                    view.typeface = FontExtensions.getFontByLocale(context, FontExtensions.FontStyle.Medium)
                }
                break
            }
        }
    }

    /**
     * Returns null unless useSimpleToolbar was stored as true, and that null selects the
     * toolbar-less layout. Icon -1 is the marker for no icon. For example, arguments holding icon
     * 7, title "Shop" and no title_res give Pair(7, "Shop") and set titleRes to 0.
     */
    private fun getToolbarItems(args: Bundle?): Pair<Int?, String?>? {
        return if (args?.getBoolean(KEY_USE_SIMPLE_TOOLBAR) == true) {
            Pair(
                args.getInt(KEY_ICON, -1).takeIf { it != -1 },
                args.getString(KEY_TITLE)
            ).also { args.getInt(KEY_TITLE_RES).let { titleRes = it } }
        } else null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The locale is applied before inflation so that views and strings resolved during
        // inflation use the current language.
        updateContextWithNewLocale()
        val arguments = arguments
        val withLogout = arguments?.getBoolean(KEY_LOGOUT) ?: false
        val toolbarItems = getToolbarItems(arguments)
        val layout =
            if (toolbarItems == null) R.layout.base_fragment_no_toolbar else R.layout.base_fragment
        val baseView = inflater.inflate(layout, container, false) as ViewGroup
        // Inflated against baseView only for layout params and not attached; it is then placed in
        // baseContent, which is emptied first so the shell holds just this content.
        val view = inflater.inflate(layoutId, baseView, false)
        baseView.findViewById<FrameLayout>(R.id.baseContent).removeAllViews()
        baseView.findViewById<FrameLayout>(R.id.baseContent).addView(view)
        setupToolbar(baseView, toolbarItems, withLogout)
        return baseView
    }

    /**
     * Does nothing to the title or icon when toolbarItems is null, but the logout menu is still
     * added if requested; with the toolbar-less layout that lookup would find no toolbar.
     */
    private fun setupToolbar(
        baseView: View?,
        toolbarItems: Pair<Int?, String?>?,
        withLogout: Boolean
    ) {
        baseView?.let { baseView ->
            toolbarItems?.let { (iconRes, title) ->

                title?.let { title ->
                    baseView.findViewById<Toolbar>(R.id.baseToolbar).title = title.processIfMyanmar(
                        baseView.context
                    )
                    updateToolbarFont(
                        baseView.findViewById<Toolbar>(R.id.baseToolbar),
                        baseView.context
                    )
                }
                iconRes?.let { iconRes ->
                    baseView.findViewById<Toolbar>(R.id.baseToolbar)
                        .setNavigationIcon(iconRes)
                }
                // The back handler is set whenever toolbar items exist, even when no icon was
                // given.
                baseView.findViewById<Toolbar>(R.id.baseToolbar).setNavigationOnClickListener {
                    // The keyboard is hidden before going back so it does not stay open over the
                    // previous screen.
                    baseView.hideKeyboard()
                    activity!!.onBackPressed()
                }
            }
            if (withLogout) {
                // The subtitle and logout menu appear only when a logged-in user is stored;
                // otherwise withLogout has no visible effect.
                baseView.context?.let { context ->
                    Preferences.loginPref.getValue(context)?.let { user ->
                        baseView.findViewById<Toolbar>(R.id.baseToolbar).subtitle =
                            user.loginName.processIfMyanmar(baseView.context)
                        // Cleared before inflating so that running setup again does not add the
                        // logout item twice.
                        baseView.findViewById<Toolbar>(R.id.baseToolbar).menu.clear()
                        baseView.findViewById<Toolbar>(R.id.baseToolbar)
                            .inflateMenu(R.menu.logout)
                        baseView.findViewById<Toolbar>(R.id.baseToolbar)
                            .setOnMenuItemClickListener { menuItem ->
                                when (menuItem.itemId) {
                                    R.id.menu_logout -> {
                                        showLogoutConfirmation {
                                            // Success and error both lead to logoutRefresh,
                                            // because getLogoutCompletable clears the stored login
                                            // in either case, so the app restarts logged out even
                                            // if the server call fails.
                                            it.subscribe(
                                                { logoutRefresh() },
                                                { logoutRefresh() }
                                            ).addTo(
                                                disposable
                                            )
                                        }
                                        // Returning true marks the click as handled; any other
                                        // item returns false so the toolbar can pass it on.
                                        true
                                    }
                                    else -> false
                                }
                            }
                    }
                }
            }
        }
    }

    /**
     * Needs the view to exist, so this can only be called between onCreateView and onDestroyView.
     */
    fun getBaseContainer(): View {
        return view!!.findViewById<FrameLayout>(R.id.baseFragmentContainer)
    }

    @get:LayoutRes
    abstract val layoutId: Int

    override fun onStart() {
        super.onStart()
        // Registered only while started and paired with the unregister in onStop; a second
        // register without unregistering would make EventBus throw.
        EventBus.getDefault().register(this)

        TrackerUtils.trackBaseFragmentScreen(this)
        if (isResizable) {
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Listen to the language-change notification
        (activity!!.application as App).languageSubject
            .subscribe { newLocale ->
                updateContextWithNewLocale()
                onLanguageChanged(newLocale) // Invoke the callback method
            }
            .addTo(disposable)
    }

    override fun onStop() {
        super.onStop()
        // Clearing the disposable here ends the language subscription and any logout or subclass
        // streams when the fragment leaves the screen.
        EventBus.getDefault().unregister(this)
        disposable.clear()
        if (isResizable) {
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    private fun updateContextWithNewLocale() {
        activity?.setCurrentLocale()
    }

    @Subscribe
    fun onEvent(event: BaseEvent) {
    }

    /**
     * Forwards to the host only when it is a BaseActivity; on any other host, or when detached,
     * the error is dropped.
     */
    protected fun onGlobalError(error: ErrorResponse) {
        activity?.let {
            if (it is BaseActivity) {
                it.onGlobalError(error)
            }
        }
    }

    /**
     * Stored login is cleared whether the server logout fails or completes, and the widget is
     * refreshed so it shows the logged-out state. On error, the error skips the msisdn step and
     * reaches the subscriber. On success, the msisdn for this device's IP address is fetched and
     * saved with the new-user flag, and the elements are discarded so callers see only completion
     * or error.
     */
    private fun getLogoutCompletable(context: Context): Completable {
        return appService.logout()
            .doOnError {
                Preferences.loginPref.setValue(context, null, true)
                updateWidget()
            }
            .doOnComplete {
                Preferences.loginPref.setValue(context, null, true)
                updateWidget()
            }
            .flatMap {
                appService.getMsisdn(IpAddressBody(getIPAddress(true)))
            }
            .doOnNext {
                Preferences.setMsisdn(this.context!!, it.msisdn)
                Preferences.setNewUser(this.context!!, it.isNewUser)
            }
            .ignoreElements()
    }

    /**
     * Builds the logout chain only when the user confirms and hands it to the caller, who
     * subscribes and adds it to a disposable; if the fragment has no context, no dialog appears.
     */
    protected fun showLogoutConfirmation(onConfirmed: (Completable) -> Unit) {
        context?.let { context ->
            AlertDialog.Builder(context)
                .setTitle(R.string.dialog_logout_title)
                .setMessage(R.string.dialog_logout_message)
                .setPositiveButton(R.string.dialog_logout_positiveButton) { _, _ ->
                    onConfirmed.invoke(getLogoutCompletable(context))
                }
                .setNegativeButton(R.string.general_cancel, null)
                .show()
                .setMessageFont(FontExtensions.FontStyle.Regular)
        }
    }

    /**
     * Called on the result of show(), because the dialog's message view is created only when the
     * dialog is shown, and a lookup before that finds no view.
     */
    private fun AlertDialog.setMessageFont(fontStyle: FontExtensions.FontStyle) {
        val typeface = FontExtensions.getFontByLocale(context, fontStyle)
        findViewById<TextView>(android.R.id.message).typeface = typeface
    }

    /**
     * CLEAR_TOP with NEW_TASK, together with finishing the current activity, restarts MainActivity
     * so screens opened while logged in are removed.
     */
    internal fun logoutRefresh() {
        val intent =
            Intent(activity, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity!!.finish()
        startActivity(intent)
    }

    /**
     * Saves the chosen language, applies it to the activity and then publishes it, so that every
     * started BaseFragment re-applies the locale and refreshes its toolbar through the
     * subscription made in onStart.
     */
    fun flagChangeRefresh(
        newLocale: String,
    ) {
        val locale = Locale(newLocale)
        with(activity!!) {
            Preferences.setCurrentLocale(this, newLocale)
            setCurrentLocale()
            (application as App).languageSubject.onNext(locale)
        }
    }


    /**
     * Sends the standard widget-update broadcast to the AmaraWidget provider with the ids of all
     * its placed widgets, so each instance redraws, for example after logout clears the stored
     * login.
     */
    fun updateWidget() {
        context!!.run {
            sendBroadcast(
                Intent(this, AmaraWidget::class.java).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    val ids = AppWidgetManager.getInstance(applicationContext)
                        .getAppWidgetIds(
                            ComponentName(
                                applicationContext,
                                AmaraWidget::class.java
                            )
                        )
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                }
            )
        }
    }

    /**
     * Both branches first emit a placeholder Location, so subscribers always get one item at once.
     * When permission is granted, live updates using Config.locationRequest follow; when it is
     * denied, that placeholder is the only item.
     */
    fun getLocation(): Observable<Location> {
        return RxPermissions(activity!!)
            .request(Manifest.permission.ACCESS_FINE_LOCATION)
            .flatMap { granted ->
                if (granted) Observable.concat(
                    Observable.just(Location("null")),
                    rxLocation.location().updates(Config.locationRequest)
                ) else Observable.just(Location("null"))
            }
    }

    /**
     * Back or outside dismissal triggers onDismiss through the listener; the button clears that
     * listener before cancelling, so onDismiss runs only once per close.
     */
    protected fun showSuccessDialog(successText: String, onDismiss: (() -> Unit)? = null) {
        val dialogView: View =
            View.inflate(context, R.layout.view_success_gifting_dialog, null)
        val builder: androidx.appcompat.app.AlertDialog.Builder =
            androidx.appcompat.app.AlertDialog.Builder(
                context!!
            ).setView(dialogView)
        val alertDialog: androidx.appcompat.app.AlertDialog = builder.show()
        // The text is set after show() on the same view object the dialog displays, so it appears
        // at once.
        dialogView.findViewById<FontAwareTextView>(R.id.successText).text = successText
        alertDialog.setView(dialogView)
        alertDialog.setOnDismissListener { onDismiss?.invoke() }
        dialogView.findViewById<LinearLayout>(R.id.dismissButton).run {
            setOnClickListener {
                alertDialog.setOnDismissListener(null)
                alertDialog.cancel()
                onDismiss?.invoke()
            }
        }
    }

    /**
     * Same single-callback pattern as showSuccessDialog, using the failure layout's text and
     * dismiss button.
     */
    protected fun showFailureDialog(message: String, onDismiss: (() -> Unit)? = null) {
        val dialogView: View =
            View.inflate(context, R.layout.view_fail_message_dialog, null)
        val builder: androidx.appcompat.app.AlertDialog.Builder =
            androidx.appcompat.app.AlertDialog.Builder(context!!).setView(dialogView)
        val alertDialog: androidx.appcompat.app.AlertDialog = builder.show()
        dialogView.findViewById<FontAwareTextView>(R.id.failText).text = message
        alertDialog.setView(dialogView)
        alertDialog.setOnDismissListener { onDismiss?.invoke() }
        dialogView.findViewById<LinearLayout>(R.id.btnFailMessageDismiss).setOnClickListener {
            alertDialog.setOnDismissListener(null)
            alertDialog.cancel()
            onDismiss?.invoke()
        }
    }

    /**
     * No dismiss listener is set here, so onClickButton runs only from the button and not when the
     * dialog is closed by back or by tapping outside.
     */
    protected fun showAlertDialog(
        title: String,
        body: String,
        buttonText: String,
        onClickButton: () -> Unit
    ) {
        val dialogView: View =
            View.inflate(context, R.layout.view_alert_message_dialog, null)
        val builder: androidx.appcompat.app.AlertDialog.Builder =
            androidx.appcompat.app.AlertDialog.Builder(context!!).setView(dialogView)
        val alertDialog: androidx.appcompat.app.AlertDialog = builder.show()
        dialogView.findViewById<FontAwareTextView>(R.id.tvAlertTitle).text = title
        dialogView.findViewById<FontAwareTextView>(R.id.tvAlertBody).text = body
        dialogView.findViewById<RippleButton>(R.id.btnAlertDialog).text = buttonText
        alertDialog.setView(dialogView)
        dialogView.findViewById<RippleButton>(R.id.btnAlertDialog).setOnClickListener {
            alertDialog.cancel()
            onClickButton.invoke()
        }
    }

    /**
     * Closing by back or by tapping outside counts as a negative answer through the dismiss
     * listener, and both callbacks may be null.
     */
    protected fun showConfirmDialog(
        title: String,
        body: String,
        buttonPositiveText: String,
        buttonNegativeText: String,
        onClickPositive: (() -> Unit)? = null,
        onClickNegative: (() -> Unit)? = null
    ) {
        val dialogView: View =
            View.inflate(context, R.layout.view_confirm_message_dialog, null)
        val builder: androidx.appcompat.app.AlertDialog.Builder =
            androidx.appcompat.app.AlertDialog.Builder(context!!).setView(dialogView)
        val alertDialog: androidx.appcompat.app.AlertDialog = builder.show()
        dialogView.findViewById<FontAwareTextView>(R.id.tvConfirmTitle).text = title
        dialogView.findViewById<FontAwareTextView>(R.id.tvConfirmBody).text = body
        dialogView.findViewById<RippleButton>(R.id.btnConfirmPositive).text = buttonPositiveText
        dialogView.findViewById<RippleButton>(R.id.btnConfirmNegative).text = buttonNegativeText
        alertDialog.setView(dialogView)
        alertDialog.setOnDismissListener { onClickNegative?.invoke() }
        dialogView.findViewById<RippleButton>(R.id.btnConfirmPositive).setOnClickListener {
            alertDialog.cancel()
            onClickPositive?.invoke()
        }
        dialogView.findViewById<RippleButton>(R.id.btnConfirmNegative).setOnClickListener {
            // The listener is removed first so that the cancel below does not call onClickNegative
            // a second time.
            alertDialog.setOnDismissListener(null)
            alertDialog.cancel()
            onClickNegative?.invoke()
        }
    }

    /**
     * Show and hide forward to the host's progress indicator; after onDetach both do nothing.
     */
    override fun show() {
        progress?.show()
    }

    override fun hide() {
        progress?.hide()
    }

    /**
     * Dropping the host references keeps later calls from reaching an activity that is no longer
     * attached.
     */
    override fun onDetach() {
        super.onDetach()
        navigation = null
        progress = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement both NavigationCallback and ProgressInterface; any other
        // activity makes these casts throw on attach.
        navigation = activity as NavigationCallback
        progress = activity as ProgressInterface
    }

    /**
     * This and each navigation override below forward to the host with a safe call, so a detached
     * fragment ignores navigation requests.
     */
    override fun navigateToMap() {
        navigation?.navigateToMap()
    }

    override fun navigateToPhoneVerification() {
        navigation?.navigateToPhoneVerification()
    }

    override fun navigateToDialogMap() {
        navigation?.navigateToDialogMap()
    }

    override fun navigateToTab(state: MainActivity.State) {
        navigation?.navigateToTab(state)
    }

    override fun navigateToNotification(item: Notification, source: String?) {
        navigation?.navigateToNotification(item, source)
    }

    override fun navigateToHelp() {
        navigation?.navigateToHelp()
    }

    override fun navigateToProduct(productId: Int) {
        navigation?.navigateToProduct(productId)
    }

    override fun navigateBack(tag: String?) {
        navigation?.navigateBack(tag)
    }

    override fun navigateToNotifications() {
        navigation?.navigateToNotifications()
    }

    override fun navigateToPromotion() {
        navigation?.navigateToPromotion()
    }

    override fun navigateToAboutCompany() {
        navigation?.navigateToAboutCompany()
    }

    override fun navigateToTopupOk(amount: String) {
        navigation?.navigateToTopupOk(amount)
    }

    override fun navigateToTopupOnGo(amount: String) {
        navigation?.navigateToTopupOnGo(amount)
    }

    override fun navigateTo2C2P(amount: String, paymentOption: My2c2pSDK.PaymentOption) {
        navigation?.navigateTo2C2P(amount, paymentOption)
    }

    override fun topupCreditCard(amount: String, storedCardUniqueID: String?) {
        navigation?.topupCreditCard(amount, storedCardUniqueID)
    }

    override fun navigateToTopupAmount(type: TopupFragment.TopupType) {
        navigation?.navigateToTopupAmount(type)
    }

    override fun navigateToMobileWallet() {
        navigation?.navigateToMobileWallet()
    }

    override fun navigateToGetOtcSuccess(bundle: Bundle) {
        navigation?.navigateToGetOtcSuccess(bundle)
    }

    override fun navigateToTopupVoucher() {
        navigation?.navigateToTopupVoucher()
    }

    override fun navigateToProfile() {
        navigation?.navigateToProfile()
    }

    override fun navigateToTopup() {
        navigation?.navigateToTopup()
    }

    override fun navigateToPurchaseHistory() {
        navigation?.navigateToPurchaseHistory()
    }

    override fun navigateToUsageHistory() {
        navigation?.navigateToUsageHistory()
    }

    override fun navigateToPlan(planId: Long, planName: String, plan: PlanItemInfo) {
        navigation?.navigateToPlan(planId, planName, plan)
    }

    override fun navigateToDevice(deviceId: Long, deviceName: String, device: DeviceItemInfo) {
        navigation?.navigateToDevice(deviceId, deviceName, device)
    }

    override fun navigateToBrand(brandId: Long, brandName: String) {
        navigation?.navigateToBrand(brandId, brandName)
    }

    override fun navigateToShopDetails(shop: Shop) {
        navigation?.navigateToShopDetails(shop)
    }

    override fun navigateToShowOnMap(shop: Shop) {
        navigation?.navigateToShowOnMap(shop)
    }

    override fun navigateToExternalMaps(shop: Shop) {
        navigation?.navigateToExternalMaps(shop)
    }

    override fun navigateToChangePassword() {
        navigation?.navigateToChangePassword()
    }

    override fun navigateToLogin(titleRes: Int, tutorial: LoginTutorial?) {
        navigation?.navigateToLogin(titleRes, tutorial)
    }

    override fun navigateToResetPassword() {
        navigation?.navigateToResetPassword()
    }

    override fun navigateTo(uri: String, intent: Intent?) {
        navigation?.navigateTo(uri, intent)
    }

    override fun navigateToLoyalty() {
        navigation?.navigateToLoyalty()
    }

    override fun navigateToDataGifting() {
        navigation?.navigateToDataGifting()
    }

    override fun navigateToAddFriend() {
        navigation?.navigateToAddFriend()
    }

    override fun navigateToDeviceCompatibility() {
        navigation?.navigateToDeviceCompatibility()
    }

    override fun navigateToGiftDataToFriend(friend: DataGiftingFriend) {
        navigation?.navigateToGiftDataToFriend(friend)
    }

    override fun navigateToDemo(tutorial: LoginTutorial) {
        navigation?.navigateToDemo(tutorial)
    }

    override fun navigateToTickets() {
        navigation?.navigateToTickets()
    }

    override fun navigateToFaq() {
        navigation?.navigateToFaq()
    }

    override fun navigateToLiveChat() {
        navigation?.navigateToLiveChat()
    }

    override fun navigateToRegistration() {
        navigation?.navigateToRegistration()
    }

    override fun navigateToBioLogin(
        success: () -> Unit,
        titleRes: Int,
        type: LoginTutorial?
    ) {
        navigation?.navigateToBioLogin(success, titleRes, type)
    }

    override fun navigateToContactList() {
        navigation?.navigateToContactList()
    }

    /**
     * Argument keys written by setToolbarItems and read back in getToolbarItems and onCreateView;
     * a missing boolean key reads as false.
     */
    companion object {
        private const val KEY_ICON = "icon"
        private const val KEY_TITLE = "title"
        private const val KEY_TITLE_RES = "title_res"
        private const val KEY_USE_SIMPLE_TOOLBAR = "useSimpleToolbar"
        private const val KEY_LOGOUT = "with_logout"
    }
}
