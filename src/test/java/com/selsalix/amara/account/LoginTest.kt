/*
 * Robolectric tests of password login from the Home card and from the LoginFragment that the Topup
 * tab shows when logged out, plus the card's demo, register and reset links. Each test starts the
 * app logged out, fills forms through the AccountSupport helpers and checks the stored login, the
 * visible fragment or the field errors.
 */
package com.selsalix.amara.account

import android.view.View
import android.widget.TextView
import com.selsalix.amara.*
import com.selsalix.amara.ui.activity.MainActivity.State
import com.selsalix.amara.ui.activity.NewRegistrationActivity
import com.selsalix.amara.ui.adapter.*
import com.selsalix.amara.ui.fragment.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Password login from the Home card and from the dialog of a login-only place. */
@RunWith(RobolectricTestRunner::class)
class LoginTest : AccountTest() {

    @Test
    fun homeCardLogsInAndShowsTheBalance() {
        val main = startApp()
        main.screen.logIn("8900000001", "pass1234")

        awaitLogin()
        assertEquals(backend.account("8900000001").token, storedLogin()!!.authorization)
        main.homeRow(BalancesDisplayer::class.java).run {
            // The balance tab must be tapped before planBalance shows; the amount appears with a
            // thousands separator and the Ks suffix.
            tapText(main.getString(R.string.item_balance_offer_tabBalance))
            assertEquals("5,000 Ks", shown<TextView>(R.id.planBalance).text.toString())
        }
    }

    @Test
    fun loginDialogOfTheTopupTabGoesToTopupAfterLogin() {
        val main = startApp()
        main.selectTab(State.TOPUP)
        // Kept so the test can check afterwards that the dialog was removed.
        val dialog = main.fragment(LoginFragment::class.java)

        dialog.requireView().logIn("8900000002", "pass5678")

        // After login the dialog leads on to the tab that asked for it.
        main.fragment(TopupFragment::class.java)
        assertEquals(backend.account("8900000002").token, storedLogin()!!.authorization)
        // isAdded false means the dialog was removed, not only hidden.
        assertFalse(dialog.isAdded)
    }

    @Test
    fun emptyFieldKeepsTheButtonOffAndAWrongPasswordShowsOnItsField() = with(startApp().screen) {
        type(R.id.loginId, "8900000001")
        // With the password field empty, the button stays disabled.
        assertFalse(shown<View>(R.id.loginButton).isEnabled)

        logIn("8900000001", "wrong")

        awaitError(R.id.loginPassword, "Wrong password.")
        // A rejected password stores no login.
        assertNull(storedLogin())
    }

    @Test
    fun homeCardDemoOpensTheVideoRegisterOpensRegistrationResetOpensTheResetForm() {
        val main = startApp()
        main.screen.tap(R.id.loginDemo)
        // The card's demo opens YoutubeFragment with the tutorial argument HOME.
        assertEquals("HOME", main.fragment(YoutubeFragment::class.java).requireArguments().getString("tutorial"))
        // Back closes the video so the card can be reached again.
        main.onBackPressed()

        main.screen.tap(R.id.loginRegister)
        // Registration is another activity; Robolectric only records it, so the card stays on
        // screen for the next tap.
        assertEquals(NewRegistrationActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        main.screen.tap(R.id.loginResetPassword)
        // Waiting for the reset button proves that the reset form is shown.
        main.screen.shown<View>(R.id.resetPasswordButton)
    }
}
