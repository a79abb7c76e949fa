/*
 * Shows the registration step where the user enters the verification code sent to their phone, and
 * lets them request a new code. The code field and the phone number live in a registration view
 * model tied to the host activity, so they are shared with the other registration steps. When the
 * view is created, the saved code is written into the field and the label is built with the phone
 * number in bold. In onStart, the fragment begins copying each edit back into the view model and
 * listens to the shared API error stream to show errors on the code field.
 */
package com.selsalix.amara.ui.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.text.style.StyleSpan
import android.view.View
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import com.jakewharton.rxbinding2.widget.RxTextView
import com.selsalix.amara.R
import com.selsalix.amara.api.Api
import com.selsalix.amara.api.ErrorResponse
import com.selsalix.amara.utilities.addSpan
import com.selsalix.amara.utilities.withProgress
import com.selsalix.amara.view.FloatingLabelEditText
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.view.RippleButton
import com.selsalix.amara.viewmodel.RegistrationViewModel
import com.selsalix.amara.viewmodel.factory.RegistrationViewModelProviderFactory
import io.reactivex.rxkotlin.addTo
import java.util.Locale

class RegistrationVerificationFragment : BaseFragment() {
    override val layoutId = R.layout.fragment_registration_verification

    /**
     * Scoped to the activity rather than this fragment, so the phone number and code entered in
     * earlier steps are read from the same instance.
     */
    private val registrationViewModel: RegistrationViewModel by lazy {
        ViewModelProviders.of(activity!!, RegistrationViewModelProviderFactory(appService))
            .get(RegistrationViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This runs before setupFields in onStart, so the first text emission copies back the
        // restored value instead of overwriting it with an empty string.
        loadOldValues()
        // The English locale fixes the formatting rules no matter which language the UI uses. The
        // same label is rebuilt in onLanguageChanged.
        val label = String.format(Locale("en"), getString(R.string.registration_step4_label), registrationViewModel.phoneNumber)
        val span = StyleSpan(Typeface.BOLD)
        view.findViewById<FontAwareTextView>(R.id.registrationVerificationLabel).text =
            label.addSpan(registrationViewModel.phoneNumber, span)

        view.findViewById<RippleButton>(R.id.registrationVerificationResend).setOnClickListener {
            resendValidation()
        }
    }

    override fun onStart() {
        super.onStart()
        // Every API error reaches onError while the fragment is started. If the stream itself
        // fails, the error is only printed.
        Api.errorSubject.subscribe(::onError, Throwable::printStackTrace).addTo(disposable)
        setupFields()
    }

    fun loadOldValues() {
        requireView().findViewById<FloatingLabelEditText>(R.id.registrationVerificationCode)
            .setText(registrationViewModel.verificationCode)
    }

    private fun setupFields() {
        // If the field has no inner EditText, no edits are copied to the view model.
        requireView().findViewById<FloatingLabelEditText>(R.id.registrationVerificationCode).editText?.let {
            // RxTextView emits the current text as soon as it subscribes, and then emits again on
            // every change.
            RxTextView.textChanges(it).subscribe { registrationViewModel.verificationCode = it.toString() }.addTo(disposable)
        }
    }

    private fun onError(errorResponse: ErrorResponse) {
        // The field gets an error only for a wrong verification code or an already activated
        // account. Other codes are passed to trySetError but not named here.
        requireView().findViewById<FloatingLabelEditText>(R.id.registrationVerificationCode)
            .trySetError(errorResponse, ErrorResponse.ErrorCode.wrongVerificationCode, ErrorResponse.ErrorCode.alreadyActivatedAccount)
    }

    private fun resendValidation() {
        // A toast appears only on success. A failure is printed and the user sees nothing.
        registrationViewModel.resendValidationCode().withProgress(this)
            .subscribe(
                { Toast.makeText(context, R.string.registration_step4_resent, Toast.LENGTH_SHORT).show() },
                Throwable::printStackTrace
            )
            .addTo(disposable)
    }

    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)

        requireView().findViewById<RippleButton>(R.id.registrationVerificationResend)
            .text = getString(R.string.registration_step4_resend)
        requireView().findViewById<FontAwareTextView>(R.id.registrationVerificationTitle)
            .text = getString(R.string.registration_step4_title)
        requireView().findViewById<FontAwareTextView>(R.id.registrationVerificationSubLabel)
            .text = getString(R.string.registration_step4_subLabel)

        // The label text is built again from the new language's string resource, so the bold span
        // is applied again as well.
        val label = String.format(Locale("en"), getString(R.string.registration_step4_label), registrationViewModel.phoneNumber)
        val span = StyleSpan(Typeface.BOLD)
        requireView().findViewById<FontAwareTextView>(R.id.registrationVerificationLabel).text =
            label.addSpan(registrationViewModel.phoneNumber, span)

    }
}
