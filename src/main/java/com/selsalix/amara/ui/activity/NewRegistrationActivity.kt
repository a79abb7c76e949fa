/*
 * Runs a single-step registration flow that ends in a one-time code check. onCreate shows the
 * first fragment and wires the toolbar, Finish and Help buttons. Finish goes to doRegistration,
 * which checks the full name, uploads through the view model and then opens the code dialog built
 * by showOtpDialog. Verifying the code finishes the activity. That dialog's inflated layout is
 * kept in view, which onError and the language subscription later write into. Rx subscriptions are
 * added to disposable, and the loading flag keeps registration requests from overlapping.
 */
package com.selsalix.amara.ui.activity

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.graphics.Typeface
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.text.util.Linkify
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import android.widget.Toast.LENGTH_SHORT
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.safetynet.SafetyNet
import com.selsalix.amara.App
import com.selsalix.amara.R
import com.selsalix.amara.api.Api
import com.selsalix.amara.api.ErrorResponse
import com.selsalix.amara.ui.fragment.BaseFragment
import com.selsalix.amara.ui.fragment.NewRegistrationMsisdnFragment
import com.selsalix.amara.utilities.addSpan
import com.selsalix.amara.utilities.px
import com.selsalix.amara.utilities.invisible
import com.selsalix.amara.utilities.logError
import com.selsalix.amara.utilities.withProgress
import com.selsalix.amara.view.FloatingLabelEditText
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.view.RippleButton
import com.selsalix.amara.viewmodel.RegistrationViewModel
import com.selsalix.amara.viewmodel.factory.RegistrationViewModelProviderFactory
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.activity_new_registration.*
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern

class NewRegistrationActivity : EmptyNavigationActivity() {
    override val requiresNetworkConnectivity: Boolean = false

    /**
     * Created on first access through a factory that receives appService; ViewModelProviders keeps
     * the same instance across configuration changes of this activity.
     */
    private val registrationViewModel: RegistrationViewModel by lazy {
        ViewModelProviders.of(this, RegistrationViewModelProviderFactory(appService)).get(RegistrationViewModel::class.java)
    }
    /**
     * Set only when showOtpDialog inflates the verification layout, and reassigned each time it
     * does; reading it earlier throws, which is why onError checks isInitialized.
     */
    lateinit var view : View

    /**
     * Fragment and title pairs, created with the activity. There is only one entry, so first() and
     * lastIndex (0) both refer to it.
     */
    private val fragmentsWithTitles = listOf(
        Pair(NewRegistrationMsisdnFragment(), R.string.registration_step1)
    )
    /**
     * Once a reCAPTCHA token is accepted, later captchaCheck calls skip the network check and run
     * the callback directly; onCreate resets it.
     */
    private var hasCheckedCaptcha: Boolean = false
    /**
     * True while a registration or verification request is in flight; doRegistration ignores taps
     * while it is set.
     */
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_registration)
        registrationToolbar.title = getString(R.string.registration_title)
        registrationToolbar.setNavigationIcon(R.drawable.ic_close)
        registrationToolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        // Passing initial as true skips the slide animations for the first screen.
        showFragment(fragmentsWithTitles.first().first, true)
        registrationFinish.setOnClickListener {
            onClickFinish()
        }
        registrationHelp.setOnClickListener {
            openHelp()
        }
        hasCheckedCaptcha = false
    }

    private fun showFragment(fragment: BaseFragment, initial: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
        // The animations go in the order enter, exit, pop enter, pop exit, so going back reverses
        // the slide direction.
        if (!initial) {
            transaction.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left,
                R.anim.slide_in_left,
                R.anim.slide_out_right
            )
        }
        transaction.addToBackStack(fragment.toString())
            .replace(R.id.registrationContainer, fragment)
            .commit()
        // Runs the commit at once, so the fragment is attached before onFragmentAdded inspects it.
        supportFragmentManager.executePendingTransactions()
        onFragmentAdded(fragment)
    }

    private fun onFragmentAdded(newFragment: BaseFragment) {
        logError(this, "fragmentsWithTitles " + newFragment)

        // Matches by class rather than by instance, so a new instance of a listed fragment type
        // still finds its slot; an unknown type gives -1 and nothing further is logged.
        val position = fragmentsWithTitles.indexOfFirst {
            it.first::class == newFragment::class
        }

        if(position>=0){
            logError(this, "position" + position)
        }
    }

    private fun onClickFinish() {
        // Chain: registration upload, then finishRegistration, then the OTP dialog, whose
        // callbacks finish the activity or show a resent toast.
        doRegistration(this::finishRegistration)
    }

    internal fun finishRegistration() {
        showOtpDialog(this::otpVerifyFinish,this::resendVerificationCode)
    }

    private fun openHelp() {
        startActivity(ChatBotActivity.getIntent(this))
    }

    /**
     * Asks SafetyNet reCAPTCHA only until one check succeeds. A non-empty token runs onSuccess
     * before the flag is set. An empty token or a failure shows a toast and leaves the flag false,
     * so the next call asks again.
     */
    private fun captchaCheck(onSuccess: () -> Unit) {
        if (!hasCheckedCaptcha) {
            SafetyNet.getClient(this)
                .verifyWithRecaptcha(getString(R.string.recaptcha_site_key))
                .addOnSuccessListener(this) { response ->
                    if (!response.tokenResult?.isEmpty()!!) {
                        onSuccess()
                        hasCheckedCaptcha = true
                    } else {
                        Toast.makeText(this, R.string.error_captcha, LENGTH_SHORT).show()
                    }
                }
                .addOnFailureListener(this) { e ->
                    if (e is ApiException) {
                        // An error occurred when communicating with the
                        // reCAPTCHA service; show its status code.
                        val statusCode: Int = e.statusCode
                        Toast.makeText(
                            this,
                            CommonStatusCodes.getStatusCodeString(statusCode),
                            LENGTH_SHORT
                        ).show()
                    } else {
                        // A different, unknown type of error occurred.
                        Toast.makeText(this, R.string.error_captcha, LENGTH_SHORT).show()
                        Log.d(
                            RegistrationActivity::class.java.canonicalName,
                            "Error: ${e.message}"
                        )
                    }
                }
        } else {
            onSuccess()
        }

    }

    /**
     * Closes the activity directly instead of popping the fragment back stack that showFragment
     * fills.
     */
    override fun onBackPressed() {
        this.finish()
    }

    /**
     * onDone runs only on the accept button; cancelling or dismissing the dialog does nothing.
     */
    private fun showTerms(onDone: () -> Unit) {
        val view = TextView(this).apply {
            setText(R.string.alert_terms_description)
            setPadding(10.px.toInt(), 0, 10.px.toInt(), 0)
            movementMethod = LinkMovementMethod.getInstance()
            // Linkify.ALL together with LinkMovementMethod makes web, email, phone and map text in
            // the terms tappable.
            autoLinkMask = Linkify.ALL
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.alert_terms_title)
            .setCancelable(true)
            .setPositiveButton(R.string.alert_terms_accept) { _, _ ->
                onDone()
            }
            .setView(view)
            .create()
            .show()
    }


    private lateinit var dialogBuilder: AlertDialog.Builder
    var OTP_Code:String = ""

    /**
     * The dialog has no buttons of its own; the layout's Verify and Resend buttons drive it, and
     * only a successful verification dismisses it.
     */
    private fun showOtpDialog(otpVerifyFinish: () -> Unit, onResend: () -> Unit) {
        val inflater = LayoutInflater.from(this)
        view =
            inflater.inflate(R.layout.fragment_registration_verification, null)

        // Formatting with an English locale keeps the number conversions in the label the same
        // whatever the app language is.
        val tmp = String.format(
            Locale("en"),
             getString(R.string.registration_step4_label),
            registrationViewModel.reg_phoneNo
        )
        view.findViewById<FontAwareTextView>(R.id.registrationVerificationLabel).text =
            tmp.addSpan(registrationViewModel.phoneNumber, StyleSpan(Typeface.BOLD))

        dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setView(view)
        dialogBuilder.setTitle(R.string.alert_terms_title)
        dialogBuilder.setCancelable(true)
        val dialog = dialogBuilder.create()
        view.findViewById<RippleButton>(R.id.registrationVerificationVerify).setOnClickListener {
            // Disabled at once to block repeat taps and re-enabled only on failure; on success the
            // dialog is dismissed instead.
            view.findViewById<RippleButton>(R.id.registrationVerificationVerify).isEnabled = false
            // The view model's verification fields are filled from the registration values before
            // verifyUser is called.
            registrationViewModel.ver_Msisdn = registrationViewModel.reg_customerId
            registrationViewModel.ver_code =
                view.findViewById<FloatingLabelEditText>(R.id.registrationVerificationCode).text
            registrationViewModel.ver_PhoneNo = registrationViewModel.reg_phoneNo
            registrationViewModel.verifyUser(this).withProgress(this)
                .doOnTerminate { loading = false }
                .subscribe({
                    otpVerifyFinish()
                    dialog.dismiss()
                }, {
                    view.findViewById<RippleButton>(R.id.registrationVerificationVerify).isEnabled = true
                    it.printStackTrace()
                })
                .addTo(disposable)
        }
        view.findViewById<RippleButton>(R.id.registrationVerificationResend).setOnClickListener {
            // Resend sends the same customer ID and phone fields that verification uses, but no
            // code.
            registrationViewModel.ver_Msisdn = registrationViewModel.reg_customerId
            registrationViewModel.ver_PhoneNo = registrationViewModel.reg_phoneNo
            registrationViewModel.resendVerification()
                .withProgress(this)
                .subscribe({
                    onResend()
                }, Throwable::printStackTrace)
                .addTo(disposable)
        }
        dialog.show()
    }

    /**
     * Each language emission rewrites the verification layout's texts with fresh resource strings.
     * This label is formatted with phoneNumber, while the dialog formats it with reg_phoneNo.
     */
    private fun subscribeToLanguageChanges() {
        val app = (application as App)
        app.languageSubject.subscribe({

            view.findViewById<RippleButton>(R.id.registrationVerificationResend).setText(getString(R.string.registration_step4_resend))
            view.findViewById<FontAwareTextView>(R.id.registrationVerificationTitle).setText(getString(R.string.registration_step4_title))
            view.findViewById<FontAwareTextView>(R.id.registrationVerificationSubLabel).setText(getString(R.string.registration_step4_subLabel))
            val tmp = String.format(
                Locale("en"),
                getString(R.string.registration_step4_label),
                registrationViewModel.phoneNumber
            )
            view.findViewById<FontAwareTextView>(R.id.registrationVerificationLabel).text =
                tmp.addSpan(
            registrationViewModel.phoneNumber, StyleSpan(Typeface.BOLD))

            view.findViewById<RippleButton>(R.id.registrationVerificationVerify).setText(getString(R.string.registration_otpverify))
        }, Throwable::printStackTrace)
            .addTo(disposable)
    }

    private fun togglePreviousStep(position: Int) {
        val button = registrationPrevious
        // Hidden on the first and last steps; with a single step, position 0 is both, so the
        // button stays hidden.
        button.invisible(position == fragmentsWithTitles.lastIndex || position == 0)
    }

    private fun setNextButtonText(position: Int) {
        registrationFinish.text =
            getString(if (position == fragmentsWithTitles.lastIndex) R.string.registration_finish else R.string.registration_next)
    }

    private fun doRegistration(onDone: () -> Unit) {
        // A null or blank name stops here and asks the fragment to mark its invalid input, without
        // sending a request.
        if (registrationViewModel.reg_fullName.isNullOrBlank()) {
            fragmentsWithTitles.first().first.showInvalidData()
            return
        }

        if (!loading) {
            loading = true
            // When the upload succeeds, onDone opens the code dialog; errors are only printed, and
            // the user can tap Finish again once loading clears.
            registrationViewModel.sendRegistrationImg(this)
                .withProgress(this)
                .doOnTerminate {
                    if (loading) {
                        loading = false
                    }
                }
                .subscribe({
                    onDone()
                }, Throwable::printStackTrace)
                .addTo(disposable)
        }
    }

    internal fun otpVerifyFinish() {
        finish()
    }

    internal fun resendVerificationCode() {
        Toast.makeText(this, resources.getString(R.string.registration_step4_resent), LENGTH_SHORT).show()
    }

    override fun onStart() {
        super.onStart()
        subscribeToLanguageChanges()
        // Language and API error subscriptions start each time the activity becomes visible and
        // are added to disposable.
        Api.errorSubject
            .subscribe(::onError, Throwable::printStackTrace)
            .addTo(disposable)
    }

    override fun onResume() {
        super.onResume()
        // This adds another subscription next to the one made in onStart, and each live
        // subscription calls onError for every emitted error.
        Api.errorSubject
            .subscribe(::onError, Throwable::printStackTrace)
            .addTo(disposable)
    }


    private fun onError(errorResponse: ErrorResponse) {
        // API errors are shown on the OTP code field, keyed to the wrong-verification-code error.
        // Before the dialog exists there is no such field, and reading it would end the subscription.
        if (this::view.isInitialized) view.findViewById<FloatingLabelEditText>(R.id.registrationVerificationCode).trySetError(errorResponse, ErrorResponse.ErrorCode.wrongVerificationCode)
    }

    lateinit var receiver: BroadcastReceiver

    // Returns the last four-digit group found in the message, or "" if none.
    private fun parseCode(message: String): String {
        val p: Pattern = Pattern.compile("\\d{4}")
        val m: Matcher = p.matcher(message)
        var code = ""
        // Keeps overwriting code, so the last match wins. With "Code 1234, ref 5678" the result is
        // "5678". Matches do not overlap, so "123456" gives "1234", because the remaining "56" is
        // too short.
        while (m.find()) {
            code = m.group(0)
        }
        return code
    }

}
