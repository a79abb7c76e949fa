/*
 * Binds the login form on each call to bind: it looks up the fields and buttons, sets their texts,
 * and subscribes the login button's enabled state and the field errors to Rx streams held in one
 * CompositeDisposable. Clicks go out through the constructor callbacks. The login and biometric
 * callbacks also get an action that empties both fields.
 */
package com.selsalix.amara.ui.adapter

import android.text.style.UnderlineSpan
import android.view.View
import android.widget.LinearLayout
import com.selsalix.amara.R
import com.selsalix.amara.api.Api
import com.selsalix.amara.api.ErrorResponse
import com.selsalix.amara.utilities.addSpan
import com.selsalix.amara.utilities.areNotEmptyObservable
import com.selsalix.amara.utilities.clickWhenDone
import com.selsalix.amara.utilities.refocusOnTouch
import com.selsalix.amara.utilities.setHideKeyboardClickListener
import com.selsalix.amara.view.FloatingLabelEditText
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.view.RippleButton
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

/**
 * Binds the login form. The login and biometric callbacks receive an action that empties both
 * fields, so the caller decides when to clear them.
 */
class LoginDisplayer(
        private val onLoginClicked: (String, String, () -> Unit) -> Unit,
        private val onBioLoginClicked: (() -> Unit) -> Unit,
        private val onResetPasswordClicked: () -> Unit,
        private val onRegisterClicked: () -> Unit,
        private val onDemoClicked: () -> Unit
) : ItemDisplayer {
    override val viewType: ViewType
        get() = ViewType.LOGIN

    /**
     * Holds every subscription made in bind; in the code shown it is emptied only by the clear at
     * the start of the next bind.
     */
    var disposable = CompositeDisposable()


    override fun bind(view: View) {
        // clear() rather than dispose() keeps the container reusable, and it stops a rebound or
        // recycled view from stacking a second set of subscriptions on top of the earlier ones.
        disposable.clear()

        val loginId = view.findViewById<FloatingLabelEditText>(R.id.loginId)
        val loginPassword = view.findViewById<FloatingLabelEditText>(R.id.loginPassword)
        val loginButton = view.findViewById<RippleButton>(R.id.loginButton)
        val biologinButton = view.findViewById<LinearLayout>(R.id.biologinButton)
        val loginResetPassword = view.findViewById<FontAwareTextView>(R.id.loginResetPassword)
        val loginDemo = view.findViewById<RippleButton>(R.id.loginDemo)
        val loginRegister = view.findViewById<RippleButton>(R.id.loginRegister)

        val message = view.context.getString(R.string.login_resetPassword)
        // The span is applied to the message itself, so the full reset-password text is
        // underlined.
        val spannableResetPasswordText = message.addSpan(message, UnderlineSpan())
        view.findViewById<FontAwareTextView>(R.id.loginResetPassword).text = spannableResetPasswordText
        // The button's enabled state follows each boolean emitted for the two fields, starting
        // again from nothing on every bind.
        areNotEmptyObservable(loginId, loginPassword).subscribe {
            loginButton.isEnabled = it
        }.addTo(disposable)
        // errorSubject is shared through Api, so an error emitted from any request reaches these
        // fields while this binding is live; a failure of the stream itself is only printed.
        Api.errorSubject.subscribe({ onError(it, loginId, loginPassword) }, { it.printStackTrace() }).addTo(disposable)

        loginPassword.clickWhenDone(loginButton)

        loginButton.setHideKeyboardClickListener {
            // Passes the text at click time; the fields are emptied only if the caller runs the
            // supplied action.
            onLoginClicked(loginId.text, loginPassword.text, {
                loginId.setText(null)
                loginPassword.setText(null)
            })
        }

        biologinButton.setHideKeyboardClickListener {
            // The biometric path passes no credentials, only the same action that empties both
            // fields.
            onBioLoginClicked {
                loginId.setText(null)
                loginPassword.setText(null)
            }
        }

        loginResetPassword.setOnClickListener { onResetPasswordClicked() }

        loginDemo.setHideKeyboardClickListener {
            onDemoClicked()
        }


        // Fields only take focus again once touched
        loginId.editText?.setFocusable(false)
        loginId.editText?.refocusOnTouch()
        loginPassword.editText?.setFocusable(false)
        loginPassword.editText?.refocusOnTouch()
        loginRegister.setOnClickListener { onRegisterClicked() }

        // Labels and hints come from resources on every bind rather than from the layout.
        view.findViewById<FontAwareTextView>(R.id.loginLabel).text = view.resources.getString(R.string.login_title)
        loginId.hint = view.resources.getString(R.string.hint_customerId)
        loginPassword.hint = view.resources.getString(R.string.hint_password)
        loginButton.text = view.resources.getString(R.string.login_button)
        loginDemo.text = view.resources.getString(R.string.login_demo)
        loginRegister.text = view.resources.getString(R.string.home_registration_button_login)
    }

    /**
     * Both fields get the whole response, each with its own error code, so a wrong-ID code and a
     * wrong-password code can each mark a different field.
     */
    fun onError(response: ErrorResponse, loginId: FloatingLabelEditText, loginPassword: FloatingLabelEditText) {
        loginId.trySetError(response, ErrorResponse.ErrorCode.wrongLoginId)
        loginPassword.trySetError(response, ErrorResponse.ErrorCode.wrongLoginPassword)
    }
}
