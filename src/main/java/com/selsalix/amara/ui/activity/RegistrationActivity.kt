/*
 * Runs a five-step registration wizard in one activity, showing one fragment per step in a
 * container and marking progress with a row of tabs and strips. Every step shown is added to the
 * fragment back stack, so the back stack count minus one is the index of the current step in
 * fragmentsWithTitles, and the strips, next-button text and previous-button visibility are all
 * derived from it. The next button sends the current step's data through RegistrationViewModel and
 * advances only when that request succeeds. After the last step the activity finishes with an OK
 * result. Language changes rebuild the visible texts.
 */
package com.selsalix.amara.ui.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.safetynet.SafetyNet
import com.selsalix.amara.App
import com.selsalix.amara.Preferences
import com.selsalix.amara.R
import com.selsalix.amara.api.ErrorResponse
import com.selsalix.amara.ui.fragment.BaseFragment
import com.selsalix.amara.ui.fragment.RegistrationDocsFragment
import com.selsalix.amara.ui.fragment.RegistrationInfoFragment
import com.selsalix.amara.ui.fragment.RegistrationMsisdnFragment
import com.selsalix.amara.ui.fragment.RegistrationPasswordFragment
import com.selsalix.amara.ui.fragment.RegistrationVerificationFragment
import com.selsalix.amara.utilities.gone
import com.selsalix.amara.utilities.px
import com.selsalix.amara.utilities.invisible
import com.selsalix.amara.utilities.logError
import com.selsalix.amara.utilities.withProgress
import com.selsalix.amara.utilities.KeyboardManager
import com.selsalix.amara.utilities.KeyboardStatus
import com.selsalix.amara.viewmodel.RegistrationViewModel
import com.selsalix.amara.viewmodel.factory.RegistrationViewModelProviderFactory
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.activity_registration.*

class RegistrationActivity : EmptyNavigationActivity() {

    // Created on first use with a factory built from appService, so the view model is only
    // obtained after the activity exists.
    private val registrationViewModel by lazy {
        ViewModelProviders.of(this,
            RegistrationViewModelProviderFactory(appService)
        )
            .get(RegistrationViewModel::class.java)
    }
    override val requiresNetworkConnectivity: Boolean = false
    /**
     * Tracks whether or not we currently perform a registration request.
     * Useful to guard from multiple context clicks.
     */
    var loading = false
    // Once set, captchaCheck skips the reCAPTCHA request and runs its callback directly; it is
    // reset to false in onCreate.
    var hasCheckedCaptcha=false
    // The list order is the step order: index 0 is shown first, and a step's index equals the back
    // stack count minus one while it is on screen. Each fragment instance is created once per
    // activity instance.
    private val fragmentsWithTitles: List<Pair<BaseFragment, Int>> =
        listOf(
            RegistrationMsisdnFragment() to R.string.registration_step1,
            RegistrationDocsFragment() to R.string.registration_step2,
            RegistrationInfoFragment() to R.string.registration_step3,
            RegistrationVerificationFragment() to R.string.registration_step4,
            RegistrationPasswordFragment() to R.string.registration_step5
        )

    // A fresh start shows the first step without slide animations, while a recreated activity
    // keeps its restored back stack and only re-derives the button text and previous-button
    // visibility from the stack size. For example, with three entries restored, position 2 is
    // used.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)
        registrationToolbar.title = getString(R.string.registration_title)
        registrationToolbar.setNavigationIcon(R.drawable.ic_close)
        registrationToolbar.setNavigationOnClickListener { onBackPressed() }

        setupCustomStrippedTabs()
        if (savedInstanceState == null) {
            showFragment(fragmentsWithTitles.first().first, true)
        } else {
            setNextButtonText(supportFragmentManager.backStackEntryCount - 1)
            togglePreviousStep(supportFragmentManager.backStackEntryCount - 1)
        }

        registrationFinish.setOnClickListener { onNextClick() }
        registrationPrevious.setOnClickListener { onPreviousClick() }
        registrationHelp.setOnClickListener { openHelp() }
        // Reset on each creation, so a new activity instance asks for reCAPTCHA again.
        hasCheckedCaptcha = false
    }


    private fun openHelp() {
        startActivity(Intent(this, LiveChatNotLoggedInActivity::class.java))
    }

    override fun onStart() {
        super.onStart()

        // Subscribed on every start; the subscription is added to disposable together with the
        // other subscriptions.
        subscribeToLanguageChanges()
    }

    override fun onResume() {
        super.onResume()
        // Forces the bottom bar visible again in case it was hidden, and re-marks the strips up to
        // the current step.
        registrationBottomContainer.visibility = View.VISIBLE
        logError(this, "onResume ${supportFragmentManager.backStackEntryCount}")
        selectStripsByPosition(supportFragmentManager.backStackEntryCount - 1)
    }

    // Hides the bottom bar while the keyboard is open and shows it when the keyboard status
    // becomes CLOSED.
    private fun subscribeToKeyboardChanges() {
        KeyboardManager(this, findViewById<FrameLayout>(R.id.baseFragmentContainer))
            .status()
            .subscribe { toggleBottomVisibility(KeyboardStatus.CLOSED == it) }
            .addTo(disposable)
    }

    private fun toggleBottomVisibility(visible: Boolean) {
        registrationBottomContainer.gone(!visible)
    }

    /**
     * Called when the button at the bottom right of the screen is clicked
     */
    private fun onNextClick() {
        // The step is chosen by the type of the fragment now in the container; if it matches none
        // of the five types, the click does nothing. Each branch passes advanceInRegistration as
        // the callback to run after success.
        val fragment = supportFragmentManager.findFragmentById(R.id.registrationContainer)
        when (fragment) {
            is RegistrationMsisdnFragment -> showTerms {
                    // On the first step the terms dialog must be accepted before the validation
                    // request is made.
                    validateMsisdn { advanceInRegistration() }
            }

            is RegistrationDocsFragment -> sendDocuments { advanceInRegistration() }
            is RegistrationInfoFragment -> sendInfo { advanceInRegistration() }
            is RegistrationVerificationFragment -> verifyCode { advanceInRegistration() }
            is RegistrationPasswordFragment -> sendPasswords { advanceInRegistration() }
        }
    }
    // Runs onSuccess right away when the check has already passed. Otherwise it asks SafetyNet for
    // a reCAPTCHA token with the site key string. A non-empty token runs onSuccess and sets the
    // flag. An empty token or a failure only shows a toast, and onSuccess is not run.
    private fun captchaCheck(onSuccess:()->Unit){
        if (!hasCheckedCaptcha) {
        SafetyNet.getClient(this)
            .verifyWithRecaptcha(getString(R.string.recaptcha_site_key))
            .addOnSuccessListener(this) { response ->
                // Indicates communication with reCAPTCHA service was
                // successful.

                val userResponseToken = response.tokenResult

                if (userResponseToken!!.isNotEmpty()) {
                            onSuccess()
                    hasCheckedCaptcha = true
                } else {
                    // Handle a recaptcha failure
                    Toast.makeText(this, R.string.error_captcha, Toast.LENGTH_SHORT)
                        .show()
                }
            }
            .addOnFailureListener(this) { e ->
                if (e is ApiException) {

                    // An error occurred when communicating with the
                    // reCAPTCHA service. Refer to the status code to
                    // handle the error appropriately.
                    val statusCode: Int = e.statusCode
                    // Converts the API status code to its readable name, which is shown to the
                    // user as a toast.
                    val statusMessage = CommonStatusCodes.getStatusCodeString(statusCode)

                    Toast.makeText(
                        this, statusMessage,
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // A different, unknown type of error occurred.
                    Toast.makeText(
                        this, R.string.error_captcha,
                        Toast.LENGTH_SHORT
                    ).show()

                    Log.d(
                       RegistrationActivity::class.java.canonicalName,
                        "Error: " + e.message
                    )
                }
            }
    }else onSuccess()}

    // The loading flag blocks repeated clicks while a request is running, and doOnTerminate clears
    // it on both success and error. onDone runs only on success, and errors are printed. The other
    // send methods follow the same pattern.
    private fun verifyCode(onDone: () -> Unit) {
        if (!loading) {
            loading = true
            registrationViewModel.verifyCode()
                .withProgress(this)
                .doOnTerminate { loading = false }
                .subscribe({ onDone() }, Throwable::printStackTrace)
                .addTo(disposable)
        }
    }

    private fun sendInfo(onDone: () -> Unit) {
        // A date of birth of 0L counts as not entered, so no request is sent and a global error
        // with the birthdate message is shown instead.
        if (registrationViewModel.dateOfBirth != 0L) {
            if (!loading) {
                loading = true
                registrationViewModel.sendInfo().withProgress(this)
                    .doOnTerminate { loading = false }
                    .subscribe({ onDone() }, Throwable::printStackTrace)
                    .addTo(disposable)
            }
        }else{
            onGlobalError(ErrorResponse(emptyList(),
                getString(R.string.api_ErrorMessage_wrongRemindBirthdate)))
        }
    }

    private fun sendDocuments(onDone: () -> Unit) {
        if (!loading) {
            loading = true
            registrationViewModel.sendDocuments(this).withProgress(this)
                .doOnTerminate { loading = false }
                .subscribe({ onDone() }, Throwable::printStackTrace)
                .addTo(disposable)
        }
    }

    private fun validateMsisdn(onDone: () -> Unit) {
        if (!loading) {
            loading = true
            registrationViewModel.validateCustomerIdPuk()
                .withProgress(this)
                .doOnTerminate { loading = false }
                .subscribe({ onDone() }, Throwable::printStackTrace)
                .addTo(disposable)
        }
    }

    // Builds a TextView with links made clickable, padded by 10 converted through px, inside a
    // cancelable dialog. Only the accept button calls onDone; cancelling leaves the user on the
    // first step.
    private fun showTerms(onDone: () -> Unit) {
        val view = TextView(this).apply {
            setText(R.string.alert_terms_description)
            setPadding(10.px.toInt(), 0, 10.px.toInt(), 0)
            movementMethod = LinkMovementMethod.getInstance()
            autoLinkMask = Linkify.ALL
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.alert_terms_title)
            .setCancelable(true)
            .setPositiveButton(R.string.alert_terms_accept) { _, _ -> onDone() }
            .setView(view)
            .create()
            .show()
    }

    private fun sendPasswords(onDone: () -> Unit) {
        if (!loading) {
            loading = true
            registrationViewModel.sendPasswords(this).withProgress(this)
                .doOnTerminate { loading = false }
                .subscribe({ onDone() }, Throwable::printStackTrace)
                .addTo(disposable)
        }
    }

    /**
     * Shows the next fragment if any, otherwise finishes with a refresh result
     */
    internal fun advanceInRegistration() {
        // The back stack count is also the index of the next step. For example, on step 0 the
        // count is 1, so fragmentsWithTitles[1] is shown. On the last step the count is 5, which
        // equals the list size, so registration completes.
        val fragmentCount = supportFragmentManager.backStackEntryCount
        if (fragmentCount < fragmentsWithTitles.size) {
            showFragment(fragmentsWithTitles[fragmentCount].first, false)
        } else {
            // Clears the stored msisdn and the new-user flag before reporting success to the
            // caller.
            Preferences.setMsisdn(this, null)
            Preferences.setNewUser(this, false)
            Intent().also {
                // The caller receives refresh_after_registration as true together with RESULT_OK.
                it.putExtra("refresh_after_registration", true)
                setResult(Activity.RESULT_OK, it)
            }
            finish()
        }
    }

    // Clears both rows first, so calling it again after a language change does not duplicate
    // views. It adds one titled tab and one initially invisible strip per step, in list order.
    private fun setupCustomStrippedTabs() {
        registrationTabs.removeAllViews()
        registrationStrips.removeAllViews()
        fragmentsWithTitles.forEach {
            LayoutInflater.from(this)
                .inflate(R.layout.tab_registration, registrationTabs, false)
                .let { view ->
                    (view as TextView).text = getString(it.second)
                    registrationTabs.addView(view)
                }

            LayoutInflater.from(this)
                .inflate(R.layout.strip_registration, registrationStrips, false)
                .let { view ->
                    registrationStrips.addView(view)
                    view.invisible(true)
                }
        }
    }

    private fun showFragment(fragment: BaseFragment, initial: Boolean) {
        supportFragmentManager.beginTransaction().let {
            if (!initial) {
                it.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right
                )
            }
            // Every step, including the first, goes on the back stack, which keeps the count equal
            // to the number of steps shown.
            it.addToBackStack(fragment.toString())
            it.replace(R.id.registrationContainer, fragment).commit()
        }
        // Runs the commit at once, so the back stack count and the container's fragment are
        // already updated when onFragmentAdded and later clicks read them.
        supportFragmentManager.executePendingTransactions()
        onFragmentAdded(fragment)
    }

    private fun onFragmentAdded(newFragment: BaseFragment) {
        logError(this, "fragmentsWithTitles ${newFragment}")
        // The position is found by matching the fragment class. A fragment of no listed class
        // gives -1 and leaves the UI unchanged.
        fragmentsWithTitles.indexOfFirst { it.first::class == newFragment::class }
            .takeIf { it >= 0 }?.let { position ->
                logError(this, "position$position")

                selectStripsByPosition(position)
                setNextButtonText(position)
                togglePreviousStep(position)
            }
    }

    // Only the last position, index 4, shows the finish text; every other position shows next.
    private fun setNextButtonText(position: Int) {
        val string =
            if (position == fragmentsWithTitles.lastIndex) R.string.registration_finish else R.string.registration_next
        registrationFinish.text = getString(string)
    }

    private fun togglePreviousStep(position: Int) {
        // The previous button is hidden on the first step and on the last one.
        registrationPrevious.invisible(position == fragmentsWithTitles.lastIndex || position == 0)
    }

    private fun selectStripsByPosition(position: Int) {
        // Shows the strips from 0 through position and hides the rest. For example, position 2
        // shows strips 0 to 2 and hides 3 and 4, and position -1 hides them all.
        for (i in 0 until registrationStrips.childCount) {
            registrationStrips.getChildAt(i)
                .invisible(i > position)
        }
    }

    // Called before the pop, so count minus two is the position of the step that will be shown
    // next. For example, 3 entries lead to position 1.
    private fun onFragmentRemove() {
        logError(this, "supportFragmentManager.backStackEntryCount ${supportFragmentManager.backStackEntryCount}")

        selectStripsByPosition(supportFragmentManager.backStackEntryCount - 2)
        setNextButtonText(supportFragmentManager.backStackEntryCount - 2)
        togglePreviousStep(supportFragmentManager.backStackEntryCount - 2)
    }

    // Back closes the whole wizard instead of returning to the previous step; only the previous
    // button steps backwards.
    override fun onBackPressed() {
        finish()
    }

    private fun onPreviousClick() {
        // With only the first step on the stack there is nothing to go back to, so the wizard
        // closes.
        if (supportFragmentManager.backStackEntryCount == 1) {
            finish()
        } else {
            onFragmentRemove()
            // Pops synchronously after the UI has already been updated for the previous step.
            supportFragmentManager.popBackStackImmediate()
        }
    }

    private fun subscribeToLanguageChanges() {
    (application as App).languageSubject
        .subscribe({
            // Rebuilds the tabs so their titles use the new language, which also hides all strips
            // again until they are re-marked below.
            setupCustomStrippedTabs()
            registrationToolbar.title = getString(R.string.registration_title)
            registrationHelp.text = getString(R.string.registration_help)
            registrationPrevious.text = getString(R.string.registration_previous)
            // Strips, button text and previous-button visibility are reapplied in the new language
            // for the current step.
            selectStripsByPosition(supportFragmentManager.backStackEntryCount - 1)
            setNextButtonText(supportFragmentManager.backStackEntryCount - 1)
            togglePreviousStep(supportFragmentManager.backStackEntryCount - 1)

        }, Throwable::printStackTrace)
        .addTo(disposable)
    }


}
