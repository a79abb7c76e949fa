/*
 * Collects the new password and its repetition into the activity-scoped RegistrationViewModel also
 * used by the customer id step. Each onStart subscribes to text changes of both fields and writes
 * them to the view model, and subscribes to Api.errorSubject so server errors appear on the
 * matching field. Language changes reapply the image, label and hints from resources.
 */
package com.selsalix.amara.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
import com.jakewharton.rxbinding2.widget.RxTextView
import com.selsalix.amara.R
import com.selsalix.amara.api.Api
import com.selsalix.amara.api.ErrorResponse
import com.selsalix.amara.viewmodel.RegistrationViewModel
import com.selsalix.amara.viewmodel.factory.RegistrationViewModelProviderFactory
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.fragment_registration_password.*
import java.util.Locale

class RegistrationPasswordFragment : BaseFragment() {

    override val layoutId = R.layout.fragment_registration_password

    /**
     * Same activity scope and factory as the customer id step, so the password lands in the
     * instance already holding customer id and PUK; throws if first accessed while detached.
     */
    private val registrationViewModel: RegistrationViewModel by lazy {
        ViewModelProviders.of(
            activity!!,
            RegistrationViewModelProviderFactory(appService)
        ).get(RegistrationViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // Both subscriptions are made per start and gathered in disposable.
        setupFields()
        Api.errorSubject
            .subscribe(::onError, Throwable::printStackTrace)
            .addTo(disposable)
    }

    private fun sendPasswords() {
        registrationViewModel.sendPasswords(context!!)
            .subscribe({
                activity!!.finish()
            }, Throwable::printStackTrace)
            .addTo(disposable)
    }

    private fun setupFields() {
        if (registrationPasswordFirst.editText != null && registrationPasswordSecond.editText != null) {
            // Emits at once with the current texts, since textChanges emits on subscribe, then on
            // each change of either field; nothing is synced if an editText is null.
            Observables.combineLatest(
                RxTextView.textChanges(registrationPasswordFirst.editText!!),
                RxTextView.textChanges(registrationPasswordSecond.editText!!)
            ).subscribe {
                registrationViewModel.password = it.first.toString()
                registrationViewModel.repeatPassword = it.second.toString()
            }
                .addTo(disposable)
        }
    }

    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        // Image, label and hints are reloaded so they use resources of the new locale.
        registrationPasswordWelcome.setImageResource(R.drawable.ic_password_welcome)
        registrationPasswordLabel.text = getString(R.string.registration_step5_label)
        registrationPasswordFirst.hint = getString(R.string.hint_password)
        registrationPasswordSecond.hint = getString(R.string.hint_repeatPassword)
    }

    private fun onError(errorResponse: ErrorResponse) {
        // Each field gets the whole response with its own code, so one response can mark either
        // field, both or neither.
        registrationPasswordFirst.trySetError(
            errorResponse,
            ErrorResponse.ErrorCode.wrongNewPassword
        )
        registrationPasswordSecond.trySetError(
            errorResponse,
            ErrorResponse.ErrorCode.wrongRepeatPassword
        )
    }

}
