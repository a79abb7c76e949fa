/*
 * Binds a password-reset form inside a list: a phone field prefilled with "09", a customer-id
 * field, a reset button and an optional login link. Each bind first clears the
 * CompositeDisposable. It then ties the button's enabled state to both fields being non-empty and
 * routes Api.errorSubject responses to per-field errors. Clicking the button hands both texts to
 * onResetClicked, along with a callback that restores the "09" and empty defaults. A TextWatcher
 * on the phone field keeps its length between 2 and 11 by putting back the text captured just
 * before the edit.
 */
package com.selsalix.amara.ui.adapter

import android.text.Editable
import android.text.TextWatcher
import android.text.style.UnderlineSpan
import android.view.View
import com.jakewharton.rxbinding2.view.RxView
import com.selsalix.amara.R
import com.selsalix.amara.api.Api
import com.selsalix.amara.api.ErrorResponse
import com.selsalix.amara.utilities.MyDateUtils
import com.selsalix.amara.utilities.addSpan
import com.selsalix.amara.utilities.areNotEmptyObservable
import com.selsalix.amara.utilities.clickWhenDone
import com.selsalix.amara.utilities.gone
import com.selsalix.amara.utilities.hideKeyboard
import com.selsalix.amara.utilities.setHideKeyboardClickListener
import com.selsalix.amara.view.FloatingLabelEditText
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.view.RippleButton
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import java.text.SimpleDateFormat
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * onLoginClicked is optional, and when it is null the login link is hidden. onResetClicked
 * receives the phone text, the customer id and a success callback that this displayer supplies to
 * reset its own fields.
 */
class ResetPasswordDisplayer(
    private val onLoginClicked: ((ItemDisplayer) -> Unit)?,
    private val onResetClicked: (phone: String, customerId: String, doOnSuccess: () -> Unit) -> Unit
) : ItemDisplayer {

    override val viewType get() = ViewType.RESET_PASSWORD

    /**
     * Holds every subscription made in bind. It is cleared rather than disposed at the start of
     * each bind, so the same instance keeps accepting new subscriptions.
     */
    var disposable: CompositeDisposable = CompositeDisposable()


    /**
     * Text of the phone field as it was just before the latest change, captured in
     * beforeTextChanged and written back when afterTextChanged rejects the new length.
     */
    var currentPhoneNumberCharSeq: String = ""
    var currentDateTime = DateTime.now(DateTimeZone.UTC)


    override fun bind(view: View) {

        // Drops the subscriptions from a previous bind, so rebinding does not leave duplicate
        // errorSubject and validity subscriptions running.
        disposable.clear()
        if (onLoginClicked != null) {
            view.findViewById<FontAwareTextView>(R.id.resetPasswordLogin).gone(false)
            with(view.context.getString(R.string.password_reset_login)) {
                view.findViewById<FontAwareTextView>(R.id.resetPasswordLogin).setText(addSpan(this, UnderlineSpan()))
            }
            // Invokes the callback with this displayer, then resets both fields to their defaults
            // and takes keyboard and focus away from the phone field.
            view.findViewById<FontAwareTextView>(R.id.resetPasswordLogin).setOnClickListener {
                onLoginClicked.invoke(this)
                view.findViewById<FloatingLabelEditText>(R.id.resetPasswordFirst).setText("09")
                view.findViewById<FloatingLabelEditText>(R.id.resetPasswordSecond).setText("")
                view.findViewById<FloatingLabelEditText>(R.id.resetPasswordFirst).hideKeyboard()
                view.findViewById<FloatingLabelEditText>(R.id.resetPasswordFirst).clearFocus()
            }
        } else view.findViewById<FontAwareTextView>(R.id.resetPasswordLogin).gone(true)

        view.findViewById<FloatingLabelEditText>(R.id.resetPasswordSecond)
            .clickWhenDone(view.findViewById<RippleButton>(R.id.resetPasswordButton))


        // The button's enabled state follows each flag emitted by areNotEmptyObservable over the
        // two fields.
        arrayOf(
            view.findViewById<FloatingLabelEditText>(R.id.resetPasswordFirst),
            view.findViewById<FloatingLabelEditText>(R.id.resetPasswordSecond)
        )
            .areNotEmptyObservable()
            .subscribe { isValid -> view.findViewById<RippleButton>(R.id.resetPasswordButton).isEnabled = isValid }
            .addTo(disposable)

        // Every ErrorResponse from the shared Api.errorSubject is applied to this form's two
        // fields, and errors in the stream itself only print a stack trace.
        Api.errorSubject
            .subscribe(
                { response ->
                    onError(
                        view.findViewById(R.id.resetPasswordFirst), view.findViewById(R.id.resetPasswordSecond),
                        response
                    )
                },
                Throwable::printStackTrace
            )
            .addTo(disposable)

        view.findViewById<RippleButton>(R.id.resetPasswordButton).setHideKeyboardClickListener {
            onResetPasswordClick(view.findViewById(R.id.resetPasswordFirst), view.findViewById(R.id.resetPasswordSecond))
        }

        // Prefills only when the field is empty, so a rebind keeps a number the user has already
        // typed.
        if (view.findViewById<FloatingLabelEditText>(R.id.resetPasswordFirst).text.length == 0)
            view.findViewById<FloatingLabelEditText>(R.id.resetPasswordFirst).setText("09")

        view.findViewById<FontAwareTextView>(R.id.passResetTitle).text = view.resources.getString(R.string.password_reset_title)
        view.findViewById<FloatingLabelEditText>(R.id.resetPasswordFirst).hint = view.resources.getString(R.string.hint_registeredPhone)
        view.findViewById<FloatingLabelEditText>(R.id.resetPasswordSecond).hint = view.resources.getString(R.string.hint_customerId)
        view.findViewById<RippleButton>(R.id.resetPasswordButton).text = view.resources.getString(R.string.password_reset_button)
        view.findViewById<FontAwareTextView>(R.id.resetPasswordLogin).text = view.resources.getString(R.string.password_reset_login).let { it.addSpan(it, UnderlineSpan()) }
        view.findViewById<FloatingLabelEditText>(R.id.resetPasswordFirst).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                // The setText below fires this watcher again, so the flag is switched off around
                // it to keep the restore from being checked and restored in turn.
                if (triggerListener) {
                    // restore the previous number when it gets too long or too short
                    if (s!!.length > 11 || s.length < 2) {
                        triggerListener = false
                        view.findViewById<FloatingLabelEditText>(R.id.resetPasswordFirst).setText(currentPhoneNumberCharSeq)
                        triggerListener = true
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Captures the text before every change, including the restore in
                // afterTextChanged. The next edit overwrites that capture with the restored text
                // before it can be used.
                currentPhoneNumberCharSeq = s.toString()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

    }

    var triggerListener = true

    private fun setBirthDateLogic(viewToClick: View, viewToFill: FloatingLabelEditText) {
        RxView.clicks(viewToClick)
            .flatMap { MyDateUtils.getDateTimeObservable(currentDateTime, viewToClick.context, false) }
            .subscribe { dateTime ->
                this.currentDateTime = dateTime
                setBirthDateText(viewToFill)
            }
            .addTo(disposable)
    }

    private fun setBirthDateText(
        viewToFill: FloatingLabelEditText
    ) {
        val dateFormat = viewToFill.context.getString(R.string.format_registration_birthDate)
        viewToFill.setText(
            SimpleDateFormat(dateFormat, Locale("en"))
                .format(currentDateTime.toDate())
        )
    }

    private fun onResetPasswordClick(
        first: FloatingLabelEditText,
        second: FloatingLabelEditText
    ) {
        // The lambda runs only when onResetClicked calls it, and restores the same defaults bind
        // sets: "09" in the phone field and an empty customer id.
        onResetClicked(first.text, second.text) {
            first.setText("09")
            second.setText("")
        }
    }

    private fun onError(
        first: FloatingLabelEditText,
        second: FloatingLabelEditText,
        response: ErrorResponse
    ) {
        // Each field is offered the same response with its own error code: wrongMobileNumber for
        // the phone field and wrongMsisdn for the customer-id field.
        first.trySetError(response, ErrorResponse.ErrorCode.wrongMobileNumber)
        second.trySetError(response, ErrorResponse.ErrorCode.wrongMsisdn)
    }
}
