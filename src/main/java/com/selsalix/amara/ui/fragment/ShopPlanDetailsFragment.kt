/*
 * Shows one shop plan's details and runs the purchase flow for it. The plan, its id and its name
 * come from the arguments Bundle built by getInstance. On click, the purchase button goes through
 * these checks in order: login, then account block status, then balances, then an order
 * confirmation popup, then the purchase request, and finally a success dialog. The fields
 * accountBlockStatus, planId and confirmMsg carry state between these steps. Every Rx subscription
 * is added to the base class's disposable.
 */
package com.selsalix.amara.ui.fragment

import android.app.AlertDialog
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import com.selsalix.amara.Preferences
import com.selsalix.amara.R
import com.selsalix.amara.model.AccountBlockStatus
import com.selsalix.amara.model.Balances
import com.selsalix.amara.model.PlanItemInfo
import com.selsalix.amara.model.PurchasePlan
import com.selsalix.amara.ui.activity.MainActivity
import com.selsalix.amara.utilities.LoginTutorial
import com.selsalix.amara.utilities.attachProgressInterface
import com.selsalix.amara.utilities.dataToStringFromGB
import com.selsalix.amara.utilities.dateToString
import com.selsalix.amara.utilities.daysToString
import com.selsalix.amara.utilities.gone
import com.selsalix.amara.utilities.moneyToString
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.view.RippleButton
import com.selsalix.amara.viewmodel.HomeViewModel
import com.selsalix.amara.viewmodel.ShopViewModel
import com.squareup.picasso.Picasso
import io.reactivex.rxkotlin.addTo
import java.util.Locale

class ShopPlanDetailsFragment : BaseFragment() {

    override val layoutId: Int
        get() = R.layout.fragment_shop_plan_details

    /**
     * Scoped to the host activity rather than this fragment, so the balances held by this view
     * model are shared with other screens in the same activity.
     */
    private val homeViewModel: HomeViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(HomeViewModel::class.java)
    }

    /**
     * Activity-scoped as well; its accountBlockStatusSubject is both observed by
     * checkAccountBlockStatus and read directly after each block-status request.
     */
    private val shopViewModel: ShopViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(ShopViewModel::class.java)
    }

    /**
     * Holds the latest value emitted by accountBlockStatusSubject; showAccountBlockDialog
     * force-unwraps it, so the subject must have emitted before that dialog opens.
     */
    private var accountBlockStatus: AccountBlockStatus? = null
    /**
     * Filled in onViewCreated and force-unwrapped in onLanguageChanged, so a language change
     * before the view exists would throw.
     */
    var planId: Long? = null
    /**
     * Optional confirmation text that replaces the generated summary in the order popup; it can
     * hold the text "null" when the plan had none.
     */
    var confirmMsg: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            setToolbarItems(R.drawable.ic_up_arrow, args.getString("name"))
            // The presence check comes first, so the force unwrap on the next line cannot fail
            // here.
            if (args.getParcelable<Parcelable>("plan") != null) {
                val planInfo =  args.getParcelable<PlanItemInfo>("plan")!!
                confirmMsg = planInfo.confirmMsg.toString()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Subscribes before the request below is sent, so the status that the request publishes
        // also lands in accountBlockStatus.
        checkAccountBlockStatus()
        if (Preferences.loginPref.getValue(requireContext()) != null &&
            Preferences.loginPref.getValue(requireContext())!!.shouldChangePassword
        ) {
            // Only runs when the stored login flags shouldChangePassword; the result itself is
            // ignored, and only its effect on the subject matters.
            shopViewModel.checkAccountBlockStatus(appService).subscribe({}, Throwable::printStackTrace)
        }
        arguments?.let { args ->
            planId = args.getLong("planId")
            // Expects a "plan" entry, which getInstance always puts into the Bundle.
            setupItemsToDisplay(args.getParcelable("plan")!!)
        }
    }

    private fun setupItemsToDisplay(plan: PlanItemInfo) {
        requireView().findViewById<Toolbar>(R.id.baseToolbar).title = plan.title
        requireView().findViewById<LinearLayout>(R.id.bottomWrapper).visibility = View.VISIBLE
        requireView().findViewById<ScrollView>(R.id.shopScrollView).visibility = View.VISIBLE
        Picasso.get().load(plan.coverImage)
            .into(requireView().findViewById<ImageView>(R.id.planInfoImage))
        requireView().findViewById<FontAwareTextView>(R.id.shopPlanDescription).text =
            plan.description
        // A null limit and a limit of 0.0 both show the unlimited label; any other value such as
        // 5.0 is formatted as 5f GB through dataToStringFromGB.
        if (plan.dataLimit != null) {
            if (plan.dataLimit == 0.0) {
                val unLimited = resources.getString(R.string.pack_unlimited)
                requireView().findViewById<FontAwareTextView>(R.id.planInfoData).text =
                    unLimited
            } else {
                requireView().findViewById<FontAwareTextView>(R.id.planInfoData).text =
                    plan.dataLimit.toFloat().dataToStringFromGB(requireContext())
            }
        } else
            requireView().findViewById<FontAwareTextView>(R.id.planInfoData).text =
                resources.getText(R.string.pack_unlimited)

        // A duration of 0 hides both the validity divider and the validity row.
        requireView().findViewById<View>(R.id.shopPlanDetailsValidityDivider).gone(plan.duration == 0L)
        requireView().findViewById<LinearLayout>(R.id.shopPlanDetailsValidityContainer).gone(plan.duration == 0L)

        // This only tints the button gray; the click listener below is still attached, so a tap
        // still goes through the block check and into buyPlan.
        if (!plan.canBePurchased) {
            requireView().findViewById<RippleButton>(R.id.planInfoPurchaseButton).background.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.button_gray
                ), PorterDuff.Mode.SRC_IN
            )
        } else {
            // Clearing the filter matters when setupItemsToDisplay runs again from
            // onLanguageChanged, since an earlier gray tint would otherwise stay.
            requireView().findViewById<RippleButton>(R.id.planInfoPurchaseButton).background.colorFilter =
                null
        }

        // The validity text, price label and click listener are set only while a context is
        // attached.
        context?.let { context ->
            requireView().findViewById<FontAwareTextView>(R.id.planInfoValidity).text =
                daysToString(plan.duration, context)
            val text = resources.getString(
                R.string.plan_info_purchaseButton,
                moneyToString(plan.price, context)
            )
            requireView().findViewById<RippleButton>(R.id.planInfoPurchaseButton).text = text
            requireView().findViewById<RippleButton>(R.id.planInfoPurchaseButton).setOnClickListener {
                // Logged-out users are sent to the login screen with the purchase tutorial instead
                // of buying.
                if (Preferences.loginPref.getValue(context) == null) {
                    navigateToLogin(R.string.plan_purchase_title, LoginTutorial.PURCHASE)
                } else {
                    // Refreshes the block status under the progress UI, then reads the subject's
                    // value once the request succeeds; the force unwrap assumes the request has
                    // filled the subject.
                    shopViewModel.checkAccountBlockStatus(appService).attachProgressInterface(this).subscribe({
                        val status  = shopViewModel.accountBlockStatusSubject.getValue()!!
                        if (status.isBlock) {
                            showAccountBlockDialog()
                        } else {
                            buyPlan(plan)
                        }
                    }, {
                            it.printStackTrace()
                    })
                }
            }
        }
    }

    private fun buyPlan(plan: PlanItemInfo) {
        if (Preferences.loginPref.getValue(requireContext()) == null) {
            navigateToLogin(R.string.plan_purchase_title, LoginTutorial.PURCHASE)
        } else {
            // take(1) uses the current cached balances; if the subject has no value yet, the check
            // waits for its first emission.
            val subscription =
                homeViewModel.balancesSubject.take(1)
                    .attachProgressInterface(this)
                    .subscribe({ balances: Balances ->

                        if (plan.canBePurchased) {
                            // For example, a current balance of 3.0 plus a wallet of 2.5 gives
                            // 5.5. A price of 6 shows the not-enough-money popup, while a price of
                            // 5.5 opens the order popup because the check is strictly less-than.
                            val total = balances.currentBalance + balances.walletBalance
                            if (total < plan.price)
                                showPopupNotEnoughMoney()
                            else
                                showPopupForOrder(plan)
                        } else {
                            // Items that cannot be purchased skip the balance and confirmation
                            // steps and are sent straight to purchase with autoRenew set to true.
                            purchasePlan(true, plan)
                        }
                    }, Throwable::printStackTrace)
            subscription.addTo(disposable)
        }
    }

    /**
     * Sends the plan id with the renewal flag; success opens the success dialog, and errors are
     * only printed.
     */
    private fun purchasePlan(autoRenew: Boolean, plan: PlanItemInfo) {
        val observable = shopViewModel.purchasePlan(
            appService,
            PurchasePlan(plan.id, autoRenew = autoRenew)
        ).attachProgressInterface(this)
        val subscription =
            observable.subscribe({ showSuccessDialog() }, Throwable::printStackTrace)
        subscription.addTo(disposable)
    }


    private fun showPopupForOrder(plan: PlanItemInfo) {
        // Starts from the plan's renewable flag, is changed by the switch listener, and is read
        // only when the positive button is pressed.
        var autoRenew = plan.isRenewable
        context?.let { context ->

            // confirmMsg may hold the text "null" when the plan had no confirmation message
            var planInfo = ""
            // With a positive duration, the message is the current plan's name, remaining data and
            // expiry, followed by either confirmMsg or the new plan's title, validity, price and
            // payment note.
            if (plan.duration > 0) {
                planInfo = if (confirmMsg != null && confirmMsg != "null") {
                    getCurrentPlanName() + ", " + getRemaining() + ", " + getExpDateForCurrentPlan() + "\n" + confirmMsg
                } else {
                    getCurrentPlanName() + ", " +
                        getRemaining() + ", " +
                        getExpDateForCurrentPlan() + "\n" +
                        plan.title + ", " +
                        resources.getString(
                            R.string.validity_valid,
                            daysToString(plan.duration, requireContext())
                        ) + "\n" + moneyToString(plan.price, context) + " " +
                        "" + resources.getString(R.string.dialog_paymentMessage)
                }
            } else {
                // Without a duration, a usable confirmMsg is shown alone; otherwise the summary
                // omits the validity line.
                planInfo = if (confirmMsg != null && confirmMsg != "null") {
                    confirmMsg.toString()
                } else {
                    getCurrentPlanName() + ", " + getRemaining() + ", " + getExpDateForCurrentPlan() +
                        plan.title +
                        ", \n" +
                        moneyToString(plan.price, context) + " " +
                        "" + resources.getString(R.string.dialog_paymentMessage)
                }
            }

            // Inflated without a parent because it is only used as the dialog's custom view.
            val view = layoutInflater.inflate(R.layout.order_popup, null)

            val switch = view.findViewById<Switch>(R.id.autoRenewalSwitch)
            val container = view.findViewById<LinearLayout>(R.id.autoRenewalContainer)

            // The auto-renewal row is hidden for non-renewable plans, so autoRenew keeps its
            // starting value.
            container.gone(!plan.isRenewable)
            switch.isChecked = plan.isRenewable
            switch.setOnCheckedChangeListener { _, isChecked -> autoRenew = isChecked }
                // Only items flagged isPlan get the switch view; other items show text only and
                // buy with autoRenew equal to isRenewable.
                if (plan.isPlan) {
                    AlertDialog.Builder(requireContext())
                        .setTitle(resources.getString(R.string.dialog_paymentConfirm))
                        .setMessage(planInfo)
                        .setView(view)
                        .setPositiveButton(
                            resources.getString(R.string.dialog_emergencyCredit_positiveButton)
                        ) { _, _ ->
                            purchasePlan(
                                autoRenew, plan
                            )
                        }
                        .setNegativeButton(resources.getString(R.string.general_cancel)) { _, _ -> }
                        .show()

                } else {
                    AlertDialog.Builder(requireContext())
                        .setTitle(resources.getString(R.string.dialog_paymentConfirm))
                        .setMessage(planInfo)
                        .setPositiveButton(
                            resources.getString(R.string.dialog_emergencyCredit_positiveButton)
                        ) { _, _ ->
                            purchasePlan(
                                autoRenew,
                                plan
                            )
                        }
                        .setNegativeButton(resources.getString(R.string.general_cancel)) { _, _ -> }
                        .show()
                }
        }

    }

    // Reads the latest cached balances; the result is only set if the subject already holds a value
    private fun getCurrentPlanName(): String {
        var currentPlan = ""
        val subscription = homeViewModel.balancesSubject.take(1)
            .subscribe({ balances: Balances ->
                when (balances.status) {
                    Balances.Status.active -> {
                        currentPlan = balances.currentPlan!!.title
                    }

                    Balances.Status.unlimitedPlan -> {
                        currentPlan = balances.currentPlan!!.title
                    }
                    Balances.Status.unlimitedAddon -> {
                        currentPlan = balances.currentPlan!!.title
                    }
                    Balances.Status.payAsYouGo -> {
                        currentPlan = getString(R.string.plan_payasyougo_title)
                    }
                    Balances.Status.limitedSpeed -> {
                        currentPlan = getString(R.string.plan_limitedspeed_title)
                    }
                    Balances.Status.suspended -> {
                        currentPlan = getString(R.string.plan_suspended_title)
                    }
                    Balances.Status.zeroGB -> {
                        currentPlan = balances.currentPlan!!.title
                    }
                }
            }, Throwable::printStackTrace)
        subscription.addTo(disposable)
        // Returns an empty string when the subject held no value at the moment of subscribing.
        return currentPlan
    }

    /**
     * Like getCurrentPlanName, this relies on the subscriber running synchronously before the
     * return.
     */
    private fun getRemaining(): String{
        var rem = ""
        val subscription = homeViewModel.balancesSubject.take(1)
            .subscribe({ balances: Balances ->
                rem = if (balances.status != Balances.Status.unlimitedPlan
                ) {
                    if (balances.currentPlan?.remainingData != null && balances.currentPlan!!.remainingData != 0f)
                        requireActivity().applicationContext.getString(
                            R.string.pack_left,
                            balances.currentPlan!!.remainingData!!.dataToStringFromGB(requireActivity().applicationContext)
                        )
                    else
                        "Unlimited"
                } else {
                    "Unlimited"
                }
            }, Throwable::printStackTrace)
        subscription.addTo(disposable)
        return rem
    }

    /**
     * Statuses tied to a plan format currentPlan.validUntil, while payAsYouGo, limitedSpeed and
     * suspended format statusStartDate; all of them use the format_usageHistory_date pattern.
     */
    private fun getExpDateForCurrentPlan(): String {
        var expDate = ""
        val subscription = homeViewModel.balancesSubject.take(1)
            .subscribe ({ balances: Balances ->
                when (balances.status) {
                    Balances.Status.active -> {
                        expDate = requireContext().getString(R.string.format_usageHistory_date)
                            .dateToString(balances.currentPlan!!.validUntil)
                    }
                    Balances.Status.unlimitedPlan -> {
                        expDate = requireContext().getString(R.string.format_usageHistory_date)
                            .dateToString(balances.currentPlan!!.validUntil)
                    }
                    Balances.Status.unlimitedAddon -> {
                        expDate = requireContext().getString(R.string.format_usageHistory_date)
                            .dateToString(balances.currentPlan!!.validUntil)
                    }
                    Balances.Status.payAsYouGo -> {
                        expDate = requireContext().getString(R.string.format_usageHistory_date)
                            .dateToString(balances.statusStartDate)
                    }
                    Balances.Status.limitedSpeed -> {
                        expDate = requireContext().getString(R.string.format_usageHistory_date)
                            .dateToString(balances.statusStartDate)
                    }
                    Balances.Status.suspended -> {
                        expDate = requireContext().getString(R.string.format_usageHistory_date)
                            .dateToString(balances.statusStartDate)
                    }
                    Balances.Status.zeroGB -> {
                        expDate = requireContext().getString(R.string.format_usageHistory_date)
                            .dateToString(balances.currentPlan!!.validUntil)
                    }
                }
            }, Throwable::printStackTrace)
        subscription.addTo(disposable)
        // The date is placed into the validity_valid template with an English locale; if nothing
        // was cached, an empty date goes in.
        return String.format(
            Locale("en"),
            requireContext().getString(R.string.validity_valid),
            expDate
        )
    }

    /**
     * The positive button leads to top-up; the negative button only closes the dialog.
     */
    private fun showPopupNotEnoughMoney() {
        AlertDialog.Builder(requireContext())
            .setTitle(resources.getString(R.string.dialog_notEnoughMoney_message))
            .setMessage(resources.getString(R.string.dialog_notEnoughMoney_title))
            .setPositiveButton(resources.getString(R.string.tab_topup)) { _, _ ->
                navigateToTopup()
            }
            .setNegativeButton(resources.getString(R.string.dialog_notEnoughMoney_negativeButton)) { _, _ -> }
            .show()
    }

    /**
     * On confirmation this leaves the details screen and then switches to the home tab.
     */
    private fun showSuccessDialog() {
        val message = resources.getString(R.string.plan_purchase_success)
        showSuccessDialog(message) {
            navigateBack()
            navigateToTab(MainActivity.State.HOME)
        }
    }

    /**
     * Resets the static labels in the new language and reloads the plan by planId, so the
     * server-provided texts are refreshed too.
     */
    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        requireView().findViewById<FontAwareTextView>(R.id.planInfoTitle)
            .setText(resources.getString(R.string.deviceInfo_label))
        requireView().findViewById<FontAwareTextView>(R.id.shopPlanDetailsDataLabel)
            .setText(resources.getString(R.string.plan_info_label_data))
        requireView().findViewById<FontAwareTextView>(R.id.shopPlanDetailsValidityLabel)
            .setText(resources.getString(R.string.plan_info_label_validity))

        val subscription =
            appService.getPlan(planId!!).subscribe(
                {
                    // Rebuilding the views also reattaches the purchase click listener with the
                    // reloaded plan.
                    setupItemsToDisplay(it)
                    // A null confirmation in the reloaded plan keeps the previous confirmMsg
                    // instead of clearing it.
                    if(it.confirmMsg != null)
                        confirmMsg = it.confirmMsg
                }, Throwable::printStackTrace
            )

        subscription.addTo(disposable)
    }

    /**
     * Keeps accountBlockStatus in step with every emission for as long as the disposable lives.
     */
    private fun checkAccountBlockStatus() {
        val subscription = shopViewModel.accountBlockStatusSubject.subscribe {
            accountBlockStatus = it
        }
        subscription.addTo(disposable)
    }

    private fun showAccountBlockDialog() {
        val builder = AlertDialog.Builder(requireContext())
        // The OK button has no listener, so it only dismisses the dialog.
        builder.setMessage(accountBlockStatus!!.message)
            .setPositiveButton(android.R.string.ok, null)
            .create()
            .show()
    }

    companion object {

        /**
         * The Bundle keys must match those read in onCreate and onViewCreated: "name" for the
         * toolbar, "planId" and "plan".
         */
        fun getInstance(planId: Long, planName: String, plan: PlanItemInfo): ShopPlanDetailsFragment {
            return ShopPlanDetailsFragment().apply {
                val args = Bundle()
                args.putString("name", planName)
                args.putLong("planId", planId)
                args.putParcelable("plan", plan)
                arguments = args
            }
        }

    }
}
