/*
 * Binds the contact-and-birthday step of registration to a RegistrationViewModel scoped to the
 * host activity, so entered values outlive this fragment's view. onViewCreated restores saved
 * values and wires the birthday picker. onStart attaches the phone, email and messenger-switch
 * listeners, which write each change back to the view model, and subscribes to Api.errorSubject to
 * show field errors. The phoneWatchersAdded flag is reset with each new view and set at the end of
 * onStart, so a repeated onStart on the same view does not stack the two phone TextWatchers again,
 * while Rx subscriptions are added to disposable.
 */
package com.selsalix.amara.ui.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.ViewModelProviders
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxCompoundButton
import com.jakewharton.rxbinding2.widget.RxTextView
import com.selsalix.amara.R
import com.selsalix.amara.api.Api
import com.selsalix.amara.api.ErrorResponse
import com.selsalix.amara.utilities.MyDateUtils
import com.selsalix.amara.utilities.millis
import com.selsalix.amara.utilities.seconds
import com.selsalix.amara.utilities.gone
import com.selsalix.amara.utilities.logError
import com.selsalix.amara.view.FloatingLabelEditText
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.viewmodel.RegistrationViewModel
import com.selsalix.amara.viewmodel.factory.RegistrationViewModelProviderFactory
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_registration_info.*
import org.joda.time.DateTime

class RegistrationInfoFragment : BaseFragment() {
    override val layoutId = R.layout.fragment_registration_info
    /**
     * Phone text captured just before each edit, which the length guard in onStart writes back
     * when an edit leaves the allowed range.
     */
    var currentPhoneNumberCharSeq: String = ""
    private var phoneWatchersAdded = false
    /**
     * Needs the fragment attached on first access, because of activity!!; the first access is
     * loadOldValues during onViewCreated.
     */
    private val registrationViewModel by lazy {
        activity!!.let {
            ViewModelProviders.of(it, RegistrationViewModelProviderFactory(appService))
                    .get(RegistrationViewModel::class.java)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A freshly created view has no phone watchers yet, so they must be attached again on the
        // next onStart.
        phoneWatchersAdded = false
        loadOldValues()
        setBirthdayLogic()
    }

    override fun onStart() {
        super.onStart()
        setPhoneLogic()
        setupEmailListener()
        setupSwitchesListeners()
        Api.errorSubject
            .subscribe(::onError, Throwable::printStackTrace)
            .addTo(disposable)

        // The phone watcher from setPhoneLogic is already attached here, so writing "09" (two
        // characters) also hides the container through it; the range guard below is added
        // afterwards and does not see this prefill.
        if (registrationInfoPhone.text.isEmpty()) {
            registrationInfoPhone.setText("09")
            registrationInfoPhoneContainer.gone(true)
        }
        // Restores the previous text when the phone number leaves the 2..11 character range
        if (!phoneWatchersAdded) registrationInfoPhone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // For example, typing a twelfth digit or deleting down to one character restores
                // the snapshot. The restored text is back inside the range, so the setText call's
                // own callback does not reset it again.
                if (s!!.length > 11 || s.length < 2) {
                    registrationInfoPhone.setText(currentPhoneNumberCharSeq)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Runs before every change, including the rollback setText, so the snapshot always
                // holds the text as it was just before the latest edit.
                currentPhoneNumberCharSeq = s.toString()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        phoneWatchersAdded = true
    }

    fun loadOldValues() {
        registrationInfoEmail.setText(registrationViewModel.email)
        registrationInfoPhone.setText(registrationViewModel.phoneNumber)
        // dateOfBirth holds the getSeconds value written in setBirthdayLogic. Zero counts as
        // unset and leaves the field empty.
        registrationViewModel.dateOfBirth
            .takeIf { it != 0L }
            ?.let { setBirthdayText(DateTime(it.millis)) }

        registrationInfoViberSwitch.isChecked = registrationViewModel.isViber
        registrationInfoWhatsAppSwitch.isChecked = registrationViewModel.isWhatsApp
        registrationInfoWeChatSwitch.isChecked = registrationViewModel.isWeChat
    }

    private fun setupSwitchesListeners() {
        val viberObs = RxCompoundButton
            .checkedChanges(registrationInfoViberSwitch)

        val whatsAppObs = RxCompoundButton
            .checkedChanges(registrationInfoWhatsAppSwitch)

        val weChatObs = RxCompoundButton
            .checkedChanges(registrationInfoWeChatSwitch)

        // combineLatest emits only after all three switches have emitted; checkedChanges emits
        // each switch's current state on subscription, so the view model is updated right away and
        // then on every toggle.
        Observables.combineLatest(viberObs, whatsAppObs, weChatObs)
            .subscribe({ (viber, whatsApp, weChat) ->
                registrationViewModel.isViber = viber
                registrationViewModel.isWhatsApp = whatsApp
                registrationViewModel.isWeChat = weChat
            }, Throwable::printStackTrace)
            .addTo(disposable)
    }

    private fun setupEmailListener() {
        registrationInfoEmail
            .editText
            ?.let {
                // textChanges also emits the current text on subscription, so the restored email
                // is written back unchanged.
                RxTextView.textChanges(it)
                    .subscribe({
                        registrationViewModel.email = it.toString()
                    }, Throwable::printStackTrace)
                    .addTo(disposable)
            }
    }

    private fun setPhoneLogic() {
        if (!phoneWatchersAdded) registrationInfoPhone.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Shows the container from the third character on: "09" stays hidden and "091"
                // shows it.
                registrationInfoPhoneContainer.gone(s.length < 3)
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
        })
        registrationInfoPhone
            .editText
            ?.let {
                // Each phone edit refreshes the "also" label, with the number placed into the
                // string resource, and stores the raw text in the view model.
                RxTextView.textChanges(it)
                    .subscribe({ text ->
                        registrationInfoAlso.text = String
                            .format(
                                Locale("en"),
                                getString(R.string.registration_step3_also),
                                text
                            )
                        registrationViewModel.phoneNumber = text.toString()
                    })
                    .addTo(disposable)
            }
    }

    private fun setBirthdayLogic() {
        // flatMap opens a picker per click, seeded with the last chosen DateTime, and passes on
        // the picked value.
        RxView.clicks(registrationInfoBirthDateClick)
            .flatMap {
                MyDateUtils.getDateTimeObservable(registrationViewModel.birthDateTime, context!!, false)
            }
            .subscribe {
                registrationViewModel.birthDateTime = it
                // Stored as seconds, which loadOldValues converts back to millis before rebuilding
                // the DateTime.
                registrationViewModel.dateOfBirth = it.millis.seconds
                logError(this@RegistrationInfoFragment, it.millis.seconds)
                setBirthdayText(it)
            }
            .addTo(disposable)
    }

    private fun setBirthdayText(it: DateTime) {
        // The pattern comes from resources and is applied with an English locale, so the date is
        // formatted the same way whatever the UI language.
        SimpleDateFormat(
            context!!
                .getString(R.string.format_registration_birthDate), Locale("en")
        ).format(it.toDate()).apply {
            registrationInfoBirthDate.setText(this)
        }
    }

    /**
     * Each field receives the whole error together with its own error code, so only the field
     * whose code is matched can show a message.
     */
    private fun onError(it: ErrorResponse) {
        registrationInfoPhone
            .trySetError(it, ErrorResponse.ErrorCode.wrongMobileNumber)
        registrationInfoEmail
            .trySetError(it, ErrorResponse.ErrorCode.wrongEmail)
        registrationInfoBirthDate
            .trySetError(it, ErrorResponse.ErrorCode.wrongBirthdate)
    }

    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        registrationInfoEmail.hint = getString(R.string.hint_email)
        registrationInfoPhone.hint = getString(R.string.hint_contactPhone)
        // Re-applies the stored phone number after the hints are switched to the new language.
        registrationInfoPhone.setText(registrationViewModel.phoneNumber)
        registrationInfoViberTitle.text = getString(R.string.registration_step3_viber)
        registrationInfoWhatsAppTitle.text = getString(R.string.registration_step3_whatsApp)
        registrationInfoWeChatTitle.text = getString(R.string.registration_step3_weChat)
        registrationInfoBirthDate.hint = getString(R.string.hint_birthDate)
    }
}
