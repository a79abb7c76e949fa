/*
 * Lets the user type the verification code sent to the pending profile's phone number, then
 * confirm the profile update. The fragment shares an activity-scoped ProfileViewModel. Every edit
 * of the code field is pushed into it with setPin, and the label is built from the first value of
 * newProfileSubject. confirmPhone asks the view model to update the profile, then shows a toast
 * and navigates back. Errors arriving on Api.errorSubject are shown on the code field, and the
 * resend button requests a new code.
 */
package com.selsalix.amara.ui.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.text.style.StyleSpan
import android.view.View
import androidx.lifecycle.ViewModelProviders
import com.jakewharton.rxbinding2.widget.RxTextView
import com.selsalix.amara.R
import com.selsalix.amara.api.Api
import com.selsalix.amara.api.ErrorResponse
import com.selsalix.amara.utilities.TrackerUtils
import com.selsalix.amara.utilities.addSpan
import com.selsalix.amara.utilities.areNotEmptyObservable
import com.selsalix.amara.utilities.attachProgressInterface
import com.selsalix.amara.utilities.showToast
import com.selsalix.amara.viewmodel.ProfileViewModel
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.fragment_phone_verification.*
import java.util.Locale

class PhoneVerificationFragment : BaseFragment() {

    /**
     * Taken from the activity rather than the fragment, so the pending profile and pin are the
     * same instance other fragments of that activity see.
     */
    private val profileViewModel: ProfileViewModel by lazy {
        ViewModelProviders.of(activity!!).get(ProfileViewModel::class.java)
    }

    override val trackerScreenName = TrackerUtils.ScreenName.PHONE_VERIFICATION

    override val layoutId: Int
        get() = R.layout.fragment_phone_verification

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarItems(R.drawable.ic_up_arrow, R.string.profile_validatePhone, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every ErrorResponse published by Api goes to onError while this subscription lives in
        // disposable; failures of the subject itself are only printed.
        Api.errorSubject
                .subscribe(this::onError, Throwable::printStackTrace)
                .addTo(disposable)

        phoneVerificationResend.setOnClickListener { resendCode() }
        phoneVerificationConfirm.setOnClickListener { confirmPhone() }
    }

    override fun onStart() {
        super.onStart()
        setupPhoneText()

        // The confirm button is enabled only while the code field holds text.
        arrayOf(phoneVerificationCode)
                .areNotEmptyObservable()
                .subscribe({ phoneVerificationConfirm.isEnabled = it }, Throwable::printStackTrace)
                .addTo(disposable)

        // RxTextView also emits the current text on subscribe, so the view model's pin matches the
        // field from the start, not just after the first edit.
        RxTextView.textChanges(phoneVerificationCode.editText!!)
                .subscribe { profileViewModel.setPin(it) }
                .addTo(disposable)
    }

    /**
     * take(1) completes after one profile value, so calling this again from onLanguageChanged
     * rebuilds the label once without leaving a listener behind.
     */
    private fun setupPhoneText() {
        profileViewModel.newProfileSubject
                .take(1L)
                .subscribe({
                    val text = getString(R.string.profile_validatePhone_codeSent, it.phoneNumber)
                    val strong = it.phoneNumber!!
                    val strongSpan = StyleSpan(Typeface.BOLD)
                    // addSpan bolds the phone number where it appears inside the formatted
                    // sentence.
                    val spanText = text.addSpan(strong, strongSpan)
                    phoneVerificationLabel.text = spanText
                }, Throwable::printStackTrace)
                .addTo(disposable)
    }

    private fun confirmPhone() {
        // Progress is shown through this fragment while the update runs; only success closes the
        // screen, and failures are printed.
        profileViewModel.updateProfile(appService, context!!)
                .attachProgressInterface(this)
                .subscribe({
                    context!!.showToast(R.string.profile_save_success)
                    navigateBack()
                }, Throwable::printStackTrace)
                .addTo(disposable)
    }

    private fun resendCode() {
        // This subscription is not added to disposable, so the toast uses context?. and is skipped
        // if the fragment is already detached when the response arrives.
        profileViewModel.sendProfileVerificationCode(appService)
                .subscribe({ context?.showToast(R.string.registration_step4_resent) }, Throwable::printStackTrace)
    }

    private fun onError(it: ErrorResponse) {
        // Only the wrong-verification-code and wrong-pin error codes are passed to trySetError for
        // this field.
        phoneVerificationCode.trySetError(it, ErrorResponse.ErrorCode.wrongVerificationCode, ErrorResponse.ErrorCode.wrongPin)
    }

    /**
     * Every visible string is reassigned from resources so it follows the new locale; the label
     * goes through setupPhoneText because it embeds the phone number and a bold span.
     */
    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        setupPhoneText()
        phoneVerificationTitle.text = getString(R.string.profile_validatePhone_verify)
        phoneVerificationSubLabel.text = getString(R.string.registration_step4_subLabel)
        phoneVerificationResend.text = getString(R.string.registration_step4_resend)
        phoneVerificationConfirm.text = getString(R.string.general_confirm)
        phoneVerificationCode.hint = getString(R.string.hint_verification)
    }
}
