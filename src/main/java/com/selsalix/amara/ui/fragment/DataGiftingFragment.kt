/*
 * Screen for gifting mobile data to one friend: the amount typed in is checked against the current
 * plan's remaining data, confirmed with a password, sent through DataGiftingViewModel, and then
 * verified with a one-time code before a success dialog refreshes balances and navigates back. The
 * friend comes from the fragment arguments. The phone number in the gifting response is stored in
 * phoneNo and the verification view in OTPview; the later dialogs read both. Balance updates from
 * HomeViewModel drive the validation and the balance label. API errors from Api.errorSubject are
 * routed to onError, which puts them on the amount field, the wrong-password dialog or the
 * verification code field.
 */
package com.selsalix.amara.ui.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders

import com.selsalix.amara.R
import com.selsalix.amara.api.Api
import com.selsalix.amara.api.ErrorResponse
import com.selsalix.amara.api.ErrorResponse.ErrorCode
import com.selsalix.amara.model.Balances
import com.selsalix.amara.model.DataGiftingFriend
import com.selsalix.amara.model.TransferDataOTPVerifyRequest
import com.selsalix.amara.model.TransferDataResponse
import com.selsalix.amara.utilities.addSpan
import com.selsalix.amara.utilities.areNotEmptyObservable
import com.selsalix.amara.utilities.attachProgressInterface
import com.selsalix.amara.utilities.dataToStringFromGB
import com.selsalix.amara.utilities.getValue
import com.selsalix.amara.utilities.setValue
import com.selsalix.amara.utilities.withProgress
import com.selsalix.amara.view.FloatingLabelEditText
import com.selsalix.amara.viewmodel.DataGiftingViewModel
import com.selsalix.amara.viewmodel.HomeViewModel
import com.selsalix.amara.viewmodel.factory.DataGiftingViewModelProviderFactory

import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo

import kotlinx.android.synthetic.main.fragment_data_gifting.*
import kotlinx.android.synthetic.main.fragment_registration_verification.view.*
import kotlinx.android.synthetic.main.view_confirm_gifting_dialog.view.*
import kotlinx.android.synthetic.main.view_success_gifting_dialog.view.*
import kotlinx.android.synthetic.main.view_top_up_ok_fail.view.*

import java.util.Locale

class DataGiftingFragment : BaseFragment() {
    /**
     * Assigned only in showOTPdialog; onError checks isInitialized before touching it, because
     * errors can arrive before any code dialog exists.
     */
    lateinit var OTPview: View
    lateinit var dialogBuilder: AlertDialog.Builder


    /**
     * Set from the gifting response and read with !! by the code dialog, so it must be set before
     * showOTPdialog runs.
     */
    var phoneNo: String? = null


    override val layoutId = R.layout.fragment_data_gifting

    companion object {
        private val KEY_FRIEND = "friend"

        /**
         * The friend goes into the arguments bundle under KEY_FRIEND, and onCreate reads it back
         * from there.
         */
        fun getInstance(friend: DataGiftingFriend): DataGiftingFragment {
            val dataGiftingFragment = DataGiftingFragment()
            val args = Bundle()
            args.setValue(KEY_FRIEND, friend)
            dataGiftingFragment.arguments = args
            return dataGiftingFragment
        }
    }


    private lateinit var friend: DataGiftingFriend
    /**
     * Scoped to the activity, so this fragment shares the same HomeViewModel and its balances with
     * other fragments of that activity; activity!! throws if it is read while detached.
     */
    private val homeViewModel by lazy {
        ViewModelProviders.of(activity!!).get(HomeViewModel::class.java)
    }

    /**
     * Also activity-scoped; the factory receives the shared HomeViewModel and appService to build
     * it.
     */
    private val dataGiftingViewModel by lazy {
        val homeViewModel = ViewModelProviders.of(activity!!).get(HomeViewModel::class.java)
        ViewModelProviders.of(activity!!, DataGiftingViewModelProviderFactory(homeViewModel, appService))
            .get(DataGiftingViewModel::class.java)
    }


    var loading = false

    /**
     * Holds the latest subscription made by checkDataAmount so that it can be removed before the
     * next check subscribes again.
     */
    private var balancesCheckDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both !! throw if the fragment was built without a friend argument; the toolbar title
        // falls back to the phone number when the name is null.
        friend = arguments!!.getValue(KEY_FRIEND, DataGiftingFriend::class.java)!!
        setToolbarItems(R.drawable.ic_up_arrow, friend.name ?: friend.phoneNumber)


    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Send is enabled whenever the field has text, and checkDataAmount then runs and may
        // disable it again.
        arrayOf<FloatingLabelEditText>(dataGiftingAmount)
            .areNotEmptyObservable()
            .subscribe { notEmpty ->
                dataGiftingSend.apply {
                    isEnabled = notEmpty

                    if (notEmpty) {
                        checkDataAmount()
                    }
                }
            }
            .addTo(disposable)
        dataGiftingSend.setOnClickListener {
            try {
                // Text that does not parse as a number, such as "abc", throws here and is shown as
                // a field error instead of opening the dialog.
                showConfirmDialog(dataGiftingAmount.text.toDouble())
            } catch (e: NumberFormatException) {
                dataGiftingAmount.error = getString(R.string.error_fieldInvalid)
            }
        }

        dataGiftingTitle.text = resources.getString(R.string.more_dataGifting_details_balanceTitle)

        dataGiftingDescription.text = resources.getString(R.string.more_dataGifting_details_balanceDescription)

        dataGiftingAmount.hint = resources.getString(R.string.hint_dataGifting)

        dataGiftingSend.setText(resources.getString(R.string.more_dataGifting_details_send))
    }

    private fun onError(errorResponse: ErrorResponse) {

        // The amount field gets the error codes that concern the amount, plan type, transfer limit
        // and giftee state.
        dataGiftingAmount.trySetError(
            errorResponse,
            ErrorCode.wrongDataAmount,
            ErrorCode.unlimitedPlanError,
            ErrorCode.dataTransferLimitError,
            ErrorCode.gifteeNotActive
        )
        // Only the first entry's code, if any, is compared against the wrong-password code.
        if (errorResponse.fields.firstOrNull()?.error?.name == ErrorCode.wrongDataPassword.toString())
            showWrongPasswordDialog(errorResponse.message)
        // The verification view only exists once the OTP dialog has been shown
        if (this::OTPview.isInitialized) {
            OTPview.registrationVerificationCode.trySetError(
                errorResponse,
                ErrorCode.wrongVerificationCode
            )
        }

    }

    @SuppressLint("SetTextI18n")
    private fun checkDataAmount() {
        // Removing from the composite also disposes the old subscription, so repeated keystrokes
        // keep at most one balance listener alive from here.
        balancesCheckDisposable?.let { disposable.remove(it) }
        // The check reruns each time balancesSubject emits, so a balance update revalidates
        // whatever text is in the field.
        balancesCheckDisposable = homeViewModel.balancesSubject.subscribe { balances ->

            val currentPlan = balances.currentPlan

            if (currentPlan == null) {
                dataGiftingAmount.error = getString(R.string.error_dataGifting_impossible)
                dataGiftingSend.isEnabled = false
                return@subscribe
            }

            val amount = dataGiftingAmount.text.toFloatOrNull()
            // Short-circuit keeps remainingData!! from being evaluated when the text is not a
            // number. Example: with 2.0 remaining, 2.5 gives false, so Send is disabled; 1 gives
            // true.
            val withinRemaining = amount != null && amount <= currentPlan.remainingData!!
            // Unlimited plans skip the upper bound; otherwise a non-numeric or too large amount
            // disables Send.
            if (!currentPlan.isUnlimited && !withinRemaining) {
                // The message shows the allowed range, from zero up to the remaining data.
                dataGiftingAmount.error = getString(R.string.more_dataGifting_field_error,
                    0f.dataToStringFromGB(context!!),
                    currentPlan.remainingData!!.dataToStringFromGB(context!!))
                dataGiftingSend.isEnabled = false
            } else {
                dataGiftingSend.isEnabled = true
            }

        }
            .addTo(disposable)
    }

    private fun showSoftKeyboard(view: View) {
        // Handler() uses the calling thread's looper, and the keyboard request runs 500 ms later,
        // after the dialog has been shown.
        Handler().postDelayed({
            val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.toggleSoftInputFromWindow(view.applicationWindowToken,
                InputMethodManager.SHOW_IMPLICIT, 0)
        }, 500)
    }

    private fun showConfirmDialog(amount: Double) {
        val adb = AlertDialog.Builder(context!!)
        adb.setTitle(R.string.more_dataGifting_confirmation_title)
        adb.setMessage(context!!.getString(R.string.more_dataGifting_confirmation_message, amount.toFloat().dataToStringFromGB(context!!), friend.name))
        val view = LayoutInflater.from(context).inflate(R.layout.view_confirm_gifting_dialog, null)
        adb.setView(view)
        adb.setNegativeButton(R.string.general_cancel) { _, _ -> }
        // The empty listener is replaced in the show listener below. A builder button dismisses
        // the dialog on every click, but a listener set through getButton does not, so a blank
        // password keeps the dialog open.
        adb.setPositiveButton(R.string.more_dataGifting_confirmation_confirm) { _, _ -> }
        val alertDialog = adb.create()
        alertDialog.setOnShowListener {
            val passwordField = view.dataGiftingConfirmPassword

            showSoftKeyboard(passwordField)

            // getButton returns the button only once the dialog is showing, hence this lookup
            // inside the show listener.
            val positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            positiveButton.setOnClickListener {
                val password = view.dataGiftingConfirmPassword.text

                if (password.isBlank()) {
                    view.dataGiftingConfirmPassword.error = getString(R.string.error_fieldRequired)
                } else {
                    giftData(amount, password)
                    alertDialog.dismiss()
                }
            }
        }
        alertDialog.show()
    }

    private fun giftData(amount: Double, password: String) {

        // Failures are only printed here. On success the returned phone number must be stored
        // before the code dialog opens, because that dialog reads phoneNo.
        dataGiftingViewModel.giftData(friend, amount, password)
            .attachProgressInterface(this)
            .subscribe({
                phoneNo = it.phonenumber
                showOTPdialog(::OTPverifyFinish, ::ResendVerificationCode)

            }, { err ->
                err.printStackTrace()
            })
            .addTo(disposable)

    }

    /**
     * Shows the given message in a single-button dialog; the button cancels it and nothing else
     * happens on dismiss.
     */
    fun showWrongPasswordDialog(msg: String) {

        val customLayout = View.inflate(context, R.layout.view_top_up_ok_fail, null)

        val dialog = AlertDialog.Builder(context!!)
            .setView(customLayout)
            .show()

        customLayout.failOKText.text = msg

        dialog.setView(customLayout)

        dialog.setOnDismissListener {

        }
        customLayout.dismissfailButton.setOnClickListener {
            dialog.cancel()
        }

    }

    private fun showSuccessDialog() {
        if (context != null) {
            // The balance refresh is skipped when the fragment has no context; its result reaches
            // the screen through the shared HomeViewModel.
            homeViewModel.fetchBalances(appService)
                .subscribe({}, {
                    it.printStackTrace()
                })
                .addTo(disposable)

        }
        val customLayout = View.inflate(context, R.layout.view_success_gifting_dialog, null)

        val dialog = AlertDialog.Builder(context!!)
            .setView(customLayout)
            .show()

        customLayout.successText.text = resources.getText(R.string.more_dataGifting_success)

        dialog.setView(customLayout)

        // Any dismissal, including back press or touching outside, leaves the screen.
        dialog.setOnDismissListener {
            navigateBack()
        }
        customLayout.dismissButton.setOnClickListener {
            // cancel() also triggers the dismiss listener, so it is cleared first to keep
            // navigateBack from running twice.
            dialog.setOnDismissListener(null)
            dialog.cancel()
            navigateBack()
        }
    }


    @SuppressLint("SetTextI18n")
    override fun onStart() {
        super.onStart()

        // Maps the plan status to the balance label. Active and unlimited-addon plans throw if
        // currentPlan or remainingData is null, and statuses not listed leave the label unchanged.
        homeViewModel.balancesSubject.subscribe { balances ->
            when (balances.status) {
                Balances.Status.active -> {
                    dataGiftingCurrentDataBalance.text =
                        balances.currentPlan!!.remainingData!!.dataToStringFromGB(context!!)
                }
                Balances.Status.payAsYouGo -> {
                    dataGiftingCurrentDataBalance.text = 0f.dataToStringFromGB(context!!)
                }
                Balances.Status.limitedSpeed -> {
                    dataGiftingCurrentDataBalance.text = 0f.dataToStringFromGB(context!!)
                }
                Balances.Status.unlimitedPlan -> {
                    dataGiftingCurrentDataBalance.text = context!!.getString(R.string.pack_unlimited)
                }

                Balances.Status.unlimitedAddon -> {
                    dataGiftingCurrentDataBalance.text =
                        balances.currentPlan!!.remainingData!!.dataToStringFromGB(context!!)
                }
                Balances.Status.suspended -> {
                    dataGiftingCurrentDataBalance.text = context!!.getString(R.string.plan_suspended_title)
                }
                else -> {}
            }
        }
            .addTo(disposable)
        // Every error published on Api.errorSubject is handled by onError for as long as this
        // subscription lives.
        Api.errorSubject
            .subscribe(
                {
                    onError(it)
                }, {
                    it.printStackTrace()
                }
            ).addTo(disposable)
    }

    @SuppressLint("SetTextI18n")
    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)

        homeViewModel.balancesSubject.subscribe { balances ->
            when (balances.status) {
                Balances.Status.active -> {
                    dataGiftingCurrentDataBalance.text =
                        balances.currentPlan!!.remainingData!!.dataToStringFromGB(context!!)
                }
                Balances.Status.payAsYouGo -> {
                    dataGiftingCurrentDataBalance.text = 0f.dataToStringFromGB(context!!)
                }
                Balances.Status.limitedSpeed -> {
                    dataGiftingCurrentDataBalance.text = 0f.dataToStringFromGB(context!!)
                }
                Balances.Status.unlimitedPlan -> {
                    dataGiftingCurrentDataBalance.text = context!!.getString(R.string.pack_unlimited)
                }
                Balances.Status.unlimitedAddon -> {
                    dataGiftingCurrentDataBalance.text =
                        balances.currentPlan!!.remainingData!!.dataToStringFromGB(context!!)
                }
                Balances.Status.suspended -> {
                    dataGiftingCurrentDataBalance.text = context!!.getString(R.string.plan_suspended_title)
                }
                else -> {}
            }
        }
            .addTo(disposable)

        dataGiftingTitle.text = resources.getString(R.string.more_dataGifting_details_balanceTitle)
        dataGiftingDescription.text = resources.getString(R.string.more_dataGifting_details_balanceDescription)
        dataGiftingAmount.hint = resources.getString(R.string.hint_dataGifting)
        dataGiftingSend.setText(resources.getString(R.string.more_dataGifting_details_send))

    }

    /**
     * The two callbacks run after a successful verification and after a successful resend; the
     * dialog itself is stored in OTPview and dialogBuilder.
     */
    private fun showOTPdialog(OTPverifyFinish: () -> Unit, ResendTheCode: () -> Unit) {

        var verificationCode = ""


        OTPview = LayoutInflater.from(context).inflate(R.layout.fragment_registration_verification, null)

        // The label is formatted with an English locale and the phone number in it is made bold;
        // phoneNo!! throws if no number was stored.
        val label = String.format(Locale("en"), getString(R.string.registration_step4_label), phoneNo)
        OTPview.registrationVerificationLabel.text = label.addSpan(phoneNo!!, StyleSpan(Typeface.BOLD))


        dialogBuilder = AlertDialog.Builder(context!!)
        dialogBuilder.setView(OTPview)
        dialogBuilder.setTitle(R.string.alert_terms_title)
        dialogBuilder.setCancelable(true)

        val alertDialog = dialogBuilder.create()

        OTPview.registrationVerificationVerify.setOnClickListener {

            // Disabled while the request runs so the same code is not sent twice; it is re-enabled
            // only on failure.
            OTPview.registrationVerificationVerify.isEnabled = false
            verificationCode = OTPview.registrationVerificationCode.text.toString()
            val verifyOTP = TransferDataOTPVerifyRequest(verificationCode, phoneNo!!)

            dataGiftingViewModel.verifyOTP(context!!, verifyOTP)
                .withProgress(this)
                .doOnTerminate {
                    loading = false
                }
                .subscribe({
                    // The success callback runs before the code dialog is dismissed, so the
                    // success dialog opens first.
                    OTPverifyFinish()
                    alertDialog.dismiss()
                }, { e ->

                    OTPview.registrationVerificationVerify.isEnabled = true
                    e.printStackTrace()
                })
                .addTo(disposable)
        }

        OTPview.registrationVerificationResend.setOnClickListener {

            // The resend request is built from the stored phone number alone.
            val transferDataResponse = TransferDataResponse(phoneNo!!)

            dataGiftingViewModel.resendVerification(context!!, transferDataResponse)
                .withProgress(this)
                .subscribe({
                    ResendTheCode()
                }, { e ->
                    e.printStackTrace()
                })
                .addTo(disposable)
        }

        alertDialog.show()
    }

    /**
     * Passed by reference into showOTPdialog as the callback for a successful verification.
     */
    fun OTPverifyFinish() {

        showSuccessDialog()


    }

    /**
     * Passed as the resend callback; it only tells the user that a new code was sent.
     */
    fun ResendVerificationCode() {

        Toast.makeText(context, resources.getString(R.string.registration_step4_resent), Toast.LENGTH_SHORT).show()

    }



}
