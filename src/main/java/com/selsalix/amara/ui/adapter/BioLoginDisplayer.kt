/*
 * Binds the biometric login form. It enables the submit button only when both fields are filled
 * and the terms box is checked. API error codes are shown on the matching field. The entered
 * credentials go to onLoginClicked, whose success callback clears both fields. All subscriptions
 * share one CompositeDisposable, which is emptied at the start of each bind.
 */
package com.selsalix.amara.ui.adapter

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import com.selsalix.amara.R
import com.selsalix.amara.api.Api
import com.selsalix.amara.api.ErrorResponse
import com.selsalix.amara.ui.activity.WebViewActivity
import com.selsalix.amara.utilities.areNotEmptyObservable
import com.selsalix.amara.utilities.clickWhenDone
import com.selsalix.amara.utilities.setHideKeyboardClickListener
import com.selsalix.amara.view.FloatingLabelEditText
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.view.RippleButton
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

class BioLoginDisplayer(private val onLoginClicked: (userName: String, password: String, onSuccess: () -> Unit) -> Unit,
                        private val onBack: ((ItemDisplayer) -> Unit)?) : ItemDisplayer {
    override val viewType: ViewType
        get() = ViewType.BIOLOGIN

    /**
     * Holds the field-state and API-error subscriptions. bind clears it first, so binding again
     * drops the earlier subscriptions instead of stacking them.
     */
    var disposable = CompositeDisposable()
    /**
     * Holds the latest value from the not-empty check. The checkbox listener reads it, so ticking
     * the box alone cannot enable the button.
     */
    var isReadyToSubmit = false
    /**
     * Must be assigned before the QR icon is tapped. If it is still unset, the click throws
     * UninitializedPropertyAccessException.
     */
    lateinit var qrIconClick: QrIconClick

    override fun bind(view: View) {
        disposable.clear()
        view.findViewById<ImageView>(R.id.bioreg_img_customerid_qr).setOnClickListener {
            qrIconClick.onQrIconClick()
        }
        view.findViewById<FontAwareTextView>(R.id.txt_biotileReadTerms).setOnClickListener {
            // Opens the terms page in WebViewActivity, passing the address through the "URL" extra
            // that the activity reads.
            val intent = Intent(view.context, WebViewActivity::class.java)
            intent.putExtra("URL", "https://bank.example/about/130")
            view.context.startActivity(intent)
        }

        val editTexts = arrayOf(
                view.findViewById<FloatingLabelEditText>(R.id.biologinId),
                view.findViewById<FloatingLabelEditText>(R.id.biologinPassword))
        // This local name hides the field, so the line after the subscription refers to
        // this.disposable explicitly.
        val disposable = editTexts
                .areNotEmptyObservable()
                .subscribe {
                    isReadyToSubmit = it
                    // With both fields filled, the checkbox decides. For example, filled fields
                    // with the box unchecked leave the button disabled.
                    if (it) {
                        view.findViewById<RippleButton>(R.id.biologinButton).isEnabled =
                                view.findViewById<CheckBox>(R.id.cb_bioacceptTerms).isChecked
                    } else {
                        view.findViewById<RippleButton>(R.id.biologinButton).isEnabled = false
                    }
                }
        disposable.addTo(this.disposable)

        // Applies the same rule from the checkbox side, since a change to either input must
        // re-check the button.
        view.findViewById<CheckBox>(R.id.cb_bioacceptTerms).setOnCheckedChangeListener { buttonView, isChecked ->
            view.findViewById<RippleButton>(R.id.biologinButton).isEnabled =
                    view.findViewById<CheckBox>(R.id.cb_bioacceptTerms).isChecked && isReadyToSubmit
        }

        // Each error emitted while this view is bound goes to onError for these two fields. A
        // failure of the stream itself is only printed.
        Api.errorSubject
                .subscribe({
                    onError(it,
                            view.findViewById(R.id.biologinId),
                            view.findViewById(R.id.biologinPassword))
                }, { it.printStackTrace() })
                .addTo(this.disposable)

        val button = view.findViewById<RippleButton>(R.id.biologinButton)
        view.findViewById<FloatingLabelEditText>(R.id.biologinPassword).clickWhenDone(button)

        button.setHideKeyboardClickListener {
            // Passes the current text of both fields. The trailing lambda is the onSuccess
            // callback, which empties both fields.
            onLoginClicked(view.findViewById<FloatingLabelEditText>(R.id.biologinId).text,
                    view.findViewById<FloatingLabelEditText>(R.id.biologinPassword).text) {
                view.findViewById<FloatingLabelEditText>(R.id.biologinId).setText(null)
                view.findViewById<FloatingLabelEditText>(R.id.biologinPassword).setText(null)
            }
        }
        val biobackButton = view.findViewById<RippleButton>(R.id.biobackButton)
        biobackButton.setHideKeyboardClickListener {
            // onBack must not be null here. A null callback makes the !! throw when the back
            // button is tapped.
            onBack!!(this)
        }

        // Titles, hints and button labels are set from string resources on every bind.
        view.findViewById<FontAwareTextView>(R.id.biologinLabel).text = view.resources.getString(R.string.biologin_title)
        view.findViewById<FloatingLabelEditText>(R.id.biologinId).hint = view.resources.getString(R.string.hint_customerId)
        view.findViewById<FloatingLabelEditText>(R.id.biologinPassword).hint = view.resources.getString(R.string.hint_password)
        view.findViewById<FontAwareTextView>(R.id.txt_biotileReadTerms).text = view.resources.getString(R.string.biometric_readTerms)
        view.findViewById<FontAwareTextView>(R.id.txt_bioacceptTerms).text = view.resources.getString(R.string.biometric_acceptTerms)
        view.findViewById<FontAwareTextView>(R.id.txt_bioTermsAndConditions).text = view.resources.getString(R.string.biometric_termsandconditions)
        view.findViewById<RippleButton>(R.id.biologinButton).text = view.resources.getString(R.string.login_button)
        view.findViewById<RippleButton>(R.id.biobackButton).text = view.resources.getString(R.string.registration_previous)
    }

    /**
     * Gives each field the response together with that field's own code: wrongLoginId for the id
     * field and wrongLoginPassword for the password field.
     */
    fun onError(response: ErrorResponse,
                loginId: FloatingLabelEditText,
                loginPassword: FloatingLabelEditText) {
        loginId.trySetError(response, ErrorResponse.ErrorCode.wrongLoginId)
        loginPassword.trySetError(response, ErrorResponse.ErrorCode.wrongLoginPassword)
    }
}
