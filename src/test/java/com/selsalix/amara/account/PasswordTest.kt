/*
 * Robolectric tests of three password flows against the backend: a reset by phone and PIN, the
 * forced change on the first login of 8900000004, and a change from My Profile. Each test checks
 * the outcome by logging in through the app's own service with canLogIn, so old and new passwords
 * are tested on the backend rather than on screen.
 */
package com.selsalix.amara.account

import android.view.View
import com.selsalix.amara.*
import com.selsalix.amara.ui.activity.MainActivity.State
import com.selsalix.amara.ui.adapter.*
import com.selsalix.amara.ui.fragment.*
import com.selsalix.amara.view.FloatingLabelEditText
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Password reset, forced first-time change, change from the profile. */
@RunWith(RobolectricTestRunner::class)
class PasswordTest : AccountTest() {

    /**
     * The first field takes the phone to check; the second always names account 8900000001.
     */
    private fun View.requestReset(phone: String) {
        type(R.id.resetPasswordFirst, phone)
        type(R.id.resetPasswordSecond, "8900000001")
        tap(R.id.resetPasswordButton)
    }

    /** pin: the PIN typed, made from the one that was sent. */
    private fun View.enterPin(pin: (String) -> String) {
        // Waits for the PIN form before reading the code, so lastOtp returns the one just sent.
        shown<View>(R.id.remindPasswordPin)
        // pin maps the sent code to what is typed: { it } types it as sent, while { "1$it" }
        // prefixes a 1 and so makes it wrong.
        type(R.id.remindPasswordPin, pin(backend.lastOtp("8900000001")))
        // Both new-password fields get the same value so they match.
        type(R.id.remindPasswordFirst, "fresh123")
        type(R.id.remindPasswordSecond, "fresh123")
        tap(R.id.remindPasswordButton)
    }

    @Test
    fun resetSendsAPinToTheRegisteredPhoneThenThePinSetsTheNextLoginsPassword() = with(startApp().screen) {
        tap(R.id.loginResetPassword)
        // 09400000001 is the phone that the registered-phone check accepts for 8900000001.
        requestReset("09400000001")
        enterPin { it }

        logIn("8900000001", "fresh123")
        awaitLogin()
        // The old password must no longer work on the backend.
        assertFalse(canLogIn("8900000001", "pass1234"))
    }

    @Test
    fun resetRejectsAnotherPhoneAndAWrongPin() = with(startApp().screen) {
        tap(R.id.loginResetPassword)
        requestReset("09400000002")
        // Another phone is rejected with an error on the first field.
        awaitError(R.id.resetPasswordFirst, "This is not the registered phone number.")

        // The fields are retyped over the rejected values.
        requestReset("09400000001")
        enterPin { "1$it" }
        awaitError(R.id.remindPasswordPin, "Wrong PIN.")
        // A wrong PIN leaves the old password working.
        assertTrue(canLogIn("8900000001", "pass1234"))
    }

    @Test
    fun forcedFirstTimeChangeSetsThePasswordAndShowsTheBalance() {
        val main = startApp()
        with(main.screen) {
            // Logging in as 8900000004 opens the change form instead of the balance.
            logIn("8900000004", "temp0000")
            type(R.id.changePasswordFirst, "mine5678")
            type(R.id.changePasswordSecond, "mine5678")
            tap(R.id.changePasswordButton)
        }

        // Reaching the balance row means the change form has closed.
        main.homeRow(BalancesDisplayer::class.java)
        // The stored login's flag is cleared, so the form does not come back.
        assertFalse(storedLogin()!!.shouldChangePassword)
        assertTrue(canLogIn("8900000004", "mine5678"))
        // Both checks are needed: the new password works and the temporary one no longer does.
        assertFalse(canLogIn("8900000004", "temp0000"))
    }

    @Test
    fun firstTimeChangeRejectsAMismatchAndSkippingLeavesTheOldPassword() {
        val main = startApp()
        with(main.screen) {
            logIn("8900000004", "temp0000")
            type(R.id.changePasswordFirst, "mine5678")
            // The two fields differ by one digit.
            type(R.id.changePasswordSecond, "mine5679")
            tap(R.id.changePasswordButton)
            awaitError(R.id.changePasswordSecond, "The passwords do not match.")
            // The balance link skips the change.
            tapText(main.getString(R.string.password_change_balance))
        }

        main.homeRow(BalancesDisplayer::class.java)
        // Skipping clears the flag only in the stored login; the backend account keeps it, as the
        // next line checks.
        assertFalse(storedLogin()!!.shouldChangePassword)
        assertTrue(backend.account("8900000004").shouldChangePassword)
        // The temporary password still works after a skip.
        assertTrue(canLogIn("8900000004", "temp0000"))
    }

    @Test
    fun profileChangesThePasswordAfterAWrongCurrentOne() {
        val main = startApp()
        main.screen.logIn("8900000001", "pass1234")
        awaitLogin()
        main.selectTab(State.MORE)
        main.screen.tapText(main.getString(R.string.more_myProfile))
        main.fragment(MyProfileFragment::class.java).requireView().tap(R.id.profilePasswordButton)
        with(main.fragment(ChangePasswordFragment::class.java).requireView()) {
            // The first field must carry the old-password hint.
            assertEquals(main.getString(R.string.hint_oldPassword), findViewById<FloatingLabelEditText>(R.id.changePasswordOld).hint.toString())
            // A wrong current password is tried first; the new fields are kept and reused on the
            // second save.
            type(R.id.changePasswordOld, "pass9999")
            type(R.id.changePasswordNew, "new12345")
            type(R.id.changePasswordRepeat, "new12345")
            tap(R.id.changePasswordSave)
            awaitError(R.id.changePasswordOld, "Wrong current password.")

            // Only the current password is retyped.
            type(R.id.changePasswordOld, "pass1234")
            tap(R.id.changePasswordSave)
        }

        // Saving returns to MyProfileFragment.
        main.fragment(MyProfileFragment::class.java)
        // Polled rather than asserted once, so the save request can finish before the check.
        idleUntil { canLogIn("8900000001", "new12345") }
        assertFalse(canLogIn("8900000001", "pass1234"))
    }
}
