/*
 * Robolectric tests of fingerprint login on a device prepared by fingerprintDevice. Registering
 * from the Home card or from the login dialog first checks the password with the backend, then
 * asks for a finger, and only then stores the login and the login body. The first two tests log
 * out and restart MainActivity to show that a later fingerprint reuses the stored body; the third
 * checks that unaccepted terms, a wrong password or a failed finger store nothing.
 */
package com.selsalix.amara.account

import android.view.View
import com.selsalix.amara.*
import com.selsalix.amara.ui.activity.MainActivity.State
import com.selsalix.amara.ui.fragment.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.*

/** Fingerprint login; the first use checks the password, then the finger, then stores the login. */
@RunWith(RobolectricTestRunner::class)
class BioLoginTest : AccountTest() {

    // Ticks the terms box before tapping, since the button stays disabled until then and tap
    // asserts that it is enabled.
    private fun View.registerFingerprint(user: String, password: String) {
        type(R.id.biologinId, user)
        type(R.id.biologinPassword, password)
        tap(R.id.cb_bioacceptTerms)
        tap(R.id.biologinButton)
    }

    // The latest dialog counts only while it is showing, so a dismissed prompt from an earlier
    // step is not taken for a new one.
    private fun fingerprintPrompt() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    /** The finger touches the sensor once the app asks for it. */
    private fun ShadowFingerprintManager.touch() {
        // Waits for the prompt, so the success is sent only once the app is waiting for a finger.
        idleUntil { fingerprintPrompt() != null }
        authenticationSucceeds()
    }

    @Test
    fun firstFingerprintOnTheHomeCardStoresTheLoginThatALaterFingerprintUses() {
        val finger = fingerprintDevice()
        val main = startApp()
        main.screen.tap(R.id.biologinButton)
        main.screen.registerFingerprint("8900000001", "pass1234")
        idleUntil { fingerprintPrompt() != null }
        assertNull("password checked, nothing stored yet", storedLogin())
        finger.touch()

        awaitLogin()
        // The password kept in the login body is what the later fingerprint login sends.
        assertEquals("pass1234", Preferences.loginBodyPref.getValue(app)!!.password)
        main.logOut()
        // Logout finishes this activity; restarted builds the MainActivity the app queued in its
        // place.
        val fresh = main.restarted()
        fresh.screen.tap(R.id.biologinButton)
        // No form this time: the stored body is used once the finger is accepted.
        finger.touch()
        awaitLogin()
        assertEquals(backend.account("8900000001").token, storedLogin()!!.authorization)
    }

    @Test
    fun fingerprintFromTheLoginDialogGoesWhereTheDialogLeadsFirstAndLaterTime() {
        val finger = fingerprintDevice()
        val main = startApp()
        main.selectTab(State.TOPUP)
        // Topup needs a login, so selecting it while logged out shows LoginFragment.
        main.fragment(LoginFragment::class.java).requireView().tap(R.id.biologinButton)
        main.fragment(BioMetricFragment::class.java).requireView().registerFingerprint("8900000002", "pass5678")
        finger.touch()

        // Returns only once TopupFragment is visible, meaning the dialog led on to its tab.
        main.fragment(TopupFragment::class.java)
        assertEquals("8900000002", Preferences.loginBodyPref.getValue(app)!!.username)
        main.selectTab(State.HOME)
        main.logOut()
        val fresh = main.restarted()
        fresh.selectTab(State.TOPUP)
        fresh.fragment(LoginFragment::class.java).requireView().tap(R.id.biologinButton)
        finger.touch()
        fresh.fragment(TopupFragment::class.java)
        assertEquals(backend.account("8900000002").token, storedLogin()!!.authorization)
    }

    @Test
    fun wrongPasswordOrUnknownFingerStoresNothing() = with(startApp().screen) {
        val finger = fingerprintDevice()
        tap(R.id.biologinButton)
        type(R.id.biologinId, "8900000001")
        type(R.id.biologinPassword, "pass1234")
        // Both fields are filled but the terms box is not ticked, so the button stays disabled.
        assertFalse("terms not accepted", shown<View>(R.id.biologinButton).isEnabled)

        registerFingerprint("8900000001", "wrong")
        awaitError(R.id.biologinPassword, "Wrong password.")
        // A wrong password stops before the fingerprint prompt.
        assertNull(fingerprintPrompt())

        // The terms box is still ticked from the last attempt, so only the password is retyped.
        type(R.id.biologinPassword, "pass1234")
        tap(R.id.biologinButton)
        idleUntil { fingerprintPrompt() != null }
        // A failed finger leaves no stored login and isAlreadyBio false.
        finger.authenticationFails()
        assertEquals("Authentication failed", ShadowToast.getTextOfLatestToast())
        assertNull(storedLogin())
        assertFalse(Preferences.isAlreadyBio(app))
    }
}
