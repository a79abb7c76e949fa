/*
 * Binds the change-password row: two floating-label inputs, a submit button and an underlined link
 * to balances. The button's enabled state follows an observable over the two inputs. Its click
 * builds a ChangePassword and passes it to onPasswordChange. Error responses from Api.errorSubject
 * are sent to the input that matches their error code. Both subscriptions live in one
 * CompositeDisposable, which every bind clears before subscribing again.
 */
package com.selsalix.amara.ui.adapter

import android.text.style.UnderlineSpan
import android.view.View

import com.selsalix.amara.R
import com.selsalix.amara.api.Api
import com.selsalix.amara.api.ErrorResponse
import com.selsalix.amara.model.ChangePassword
import com.selsalix.amara.utilities.addSpan
import com.selsalix.amara.utilities.areNotEmptyObservable
import com.selsalix.amara.utilities.clickWhenDone
import com.selsalix.amara.utilities.setHideKeyboardClickListener
import com.selsalix.amara.view.FloatingLabelEditText
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.view.RippleButton

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

/**
 * onBalancesClicked is given this displayer itself, and onPasswordChange is given the request plus
 * a callback that the caller decides when to run.
 */
class ChangePasswordDisplayer(private val onBalancesClicked: (ItemDisplayer) -> Unit,
                              private val onPasswordChange: (ChangePassword, () -> Unit) -> Unit) : ItemDisplayer {
    override val viewType: ViewType get() {
        return ViewType.CHANGE_PASSWORD
    }

    /**
     * Holds the input-state and error-stream subscriptions; it is cleared rather than disposed at
     * each bind, so it can take new subscriptions on the next bind.
     */
    var disposable = CompositeDisposable()

    override fun bind(view: View) {
        // Clearing first drops subscriptions from an earlier bind, which would otherwise go on
        // updating that view and routing errors to it.
        disposable.clear()

        view.findViewById<RippleButton>(R.id.changePasswordButton).setText(view.resources.getString(R.string.password_change_button))
        view.findViewById<FloatingLabelEditText>(R.id.changePasswordFirst).setHint(view.resources.getString(R.string.hint_newPassword))
        view.findViewById<FloatingLabelEditText>(R.id.changePasswordSecond).setHint(view.resources.getString(R.string.hint_repeatPassword))
        val balancesText = view.context.getString(R.string.password_change_balance)
        view.findViewById<FontAwareTextView>(R.id.changePasswordBalance).setText(balancesText.addSpan(balancesText, UnderlineSpan()))
        view.findViewById<FontAwareTextView>(R.id.changePasswordBalance).setHideKeyboardClickListener {
            onBalancesClicked(this)
        }
        view.findViewById<FloatingLabelEditText>(R.id.changePasswordSecond)
                .clickWhenDone(view.findViewById(R.id.changePasswordButton))
        // Each emitted value sets the button's enabled flag, so the button follows the two inputs;
        // this local name shadows the field, which is why this.disposable is used below.
        val disposable = areNotEmptyObservable(view.findViewById<FloatingLabelEditText>(R.id.changePasswordFirst),
                view.findViewById<FloatingLabelEditText>(R.id.changePasswordSecond))
                .subscribe { enable ->
                    view.findViewById<RippleButton>(R.id.changePasswordButton).isEnabled = enable
                }
        disposable.addTo(this.disposable)
        view.findViewById<RippleButton>(R.id.changePasswordButton).setHideKeyboardClickListener {
            onChangePasswordClick(view.findViewById(R.id.changePasswordFirst),
                    view.findViewById(R.id.changePasswordSecond))
        }

        // Each error emitted while subscribed goes to onError with this view's two inputs; errors
        // in the stream itself are only printed.
        Api.errorSubject
                .subscribe({ onError(it, view.findViewById(R.id.changePasswordFirst),
                        view.findViewById(R.id.changePasswordSecond)) },
                        Throwable::printStackTrace)
                .addTo(this.disposable)
    }

    private fun onChangePasswordClick(firstEdit: FloatingLabelEditText, secondEdit: FloatingLabelEditText) {
        // oldPassword is always null here, and both texts are sent as entered, with no check in
        // this class that they match.
        val password = ChangePassword(oldPassword = null,
                newPassword = firstEdit.text,
                repeatNewPassword = secondEdit.text)
        // The callback clears both inputs
        onPasswordChange(password) {
            firstEdit.setText(null)
            secondEdit.setText(null)
        }
    }

    /**
     * Each input gets the whole response with its own error code: the first field is paired with
     * wrongNewPassword and the second with wrongRepeatPassword.
     */
    private fun onError(response: ErrorResponse, firstEdit: FloatingLabelEditText, secondEdit: FloatingLabelEditText) {
        firstEdit.trySetError(response, ErrorResponse.ErrorCode.wrongNewPassword)
        secondEdit.trySetError(response, ErrorResponse.ErrorCode.wrongRepeatPassword)
    }
}
