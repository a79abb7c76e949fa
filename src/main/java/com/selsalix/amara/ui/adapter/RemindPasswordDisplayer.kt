/*
 * Binds the password-reminder form to a view and submits its input. The button is enabled from
 * areNotEmptyObservable over the PIN and both password fields, and errors from the shared
 * Api.errorSubject are passed to the three fields. A click builds a RemindPassword from the fields
 * plus simId and hands it to onPasswordChange. Both subscriptions live in one CompositeDisposable
 * that bind clears first, so only the latest bind's subscriptions stay active.
 */
package com.selsalix.amara.ui.adapter

import android.text.style.UnderlineSpan
import android.view.View
import com.selsalix.amara.R
import com.selsalix.amara.api.Api
import com.selsalix.amara.api.ErrorResponse
import com.selsalix.amara.model.RemindPassword
import com.selsalix.amara.utilities.addSpan
import com.selsalix.amara.utilities.areNotEmptyObservable
import com.selsalix.amara.utilities.clickWhenDone
import com.selsalix.amara.utilities.setHideKeyboardClickListener
import com.selsalix.amara.view.FloatingLabelEditText
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.view.RippleButton
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

class RemindPasswordDisplayer(private val onLoginClicked: (ItemDisplayer) -> Unit,
                              private val onPasswordChange: (RemindPassword, () -> Unit) -> Unit) : ItemDisplayer {

    override val viewType = ViewType.REMIND_PASSWORD
    val disposable = CompositeDisposable()
    /**
     * Read when the button is clicked, not when bind runs, so the value held at click time is the
     * one sent.
     */
    var simId = ""

    override fun bind(view: View) {
        // clear() disposes the earlier subscriptions but leaves the container reusable. Without
        // it, a second bind would stack a duplicate error handler and button toggle.
        disposable.clear()
        view.findViewById<FontAwareTextView>(R.id.remindPasswordLogin)
                .apply {
                    val text = this.text.toString()
                    // Rebuilds the label from its own current text with an underline span applied.
                    this.text = text.addSpan(text, UnderlineSpan())
                }
                .setOnClickListener { onLoginClicked(this) }
        view.findViewById<FloatingLabelEditText>(R.id.remindPasswordSecond)
                .clickWhenDone(view.findViewById(R.id.remindPasswordButton))

        areNotEmptyObservable(view.findViewById<FloatingLabelEditText>(R.id.remindPasswordPin),
                view.findViewById<FloatingLabelEditText>(R.id.remindPasswordFirst),
                view.findViewById<FloatingLabelEditText>(R.id.remindPasswordSecond))
                .subscribe { view.findViewById<RippleButton>(R.id.remindPasswordButton).isEnabled = it }
                .addTo(disposable)
        // The subject is shared through Api, so this form receives every error emitted while the
        // subscription is alive.
        Api.errorSubject.subscribe({ onError(it,
                view.findViewById(R.id.remindPasswordPin),
                view.findViewById(R.id.remindPasswordFirst),
                view.findViewById(R.id.remindPasswordSecond)) }, { it.printStackTrace() })
                .addTo(disposable)
        view.findViewById<RippleButton>(R.id.remindPasswordButton)
                .setHideKeyboardClickListener {
                    onChangePasswordClick(view.findViewById(R.id.remindPasswordPin),
                            view.findViewById(R.id.remindPasswordFirst),
                            view.findViewById(R.id.remindPasswordSecond))
                }

    }

    private fun onChangePasswordClick(pin: FloatingLabelEditText, firstEdit: FloatingLabelEditText, secondEdit: FloatingLabelEditText) {
        val password = RemindPassword(firstEdit.text,
                secondEdit.text,
                pin.text, simId)
        // The field-clearing lambda runs only if and when the caller invokes it, so the entered
        // values stay until then.
        onPasswordChange(password) {
            pin.setText(null)
            firstEdit.setText(null)
            secondEdit.setText(null)
        }
    }


    private fun onError(response: ErrorResponse, pin: FloatingLabelEditText, firstEdit: FloatingLabelEditText, secondEdit: FloatingLabelEditText) {

        // Each field is offered the same response with its own error code.
        pin.trySetError(response, ErrorResponse.ErrorCode.wrongPin)
        firstEdit.trySetError(response, ErrorResponse.ErrorCode.wrongNewPassword)
        secondEdit.trySetError(response, ErrorResponse.ErrorCode.wrongRepeatPassword)
    }
}
