/*
 * Checks the new SIM registration screen: a form with customer id, PUK, phone and full name, where
 * the id and PUK can be scanned from QR codes, and a one-time code dialog that finishes the
 * registration. The form validates the name locally, then sends the request; the server's errors
 * land on the fields, and only a valid request leads to the code dialog. A correct code creates
 * the account, stores its login and closes the screen.
 */
package com.selsalix.amara.registration

import com.selsalix.amara.BackendTest
import com.selsalix.amara.R
import com.selsalix.amara.idleUntil
import com.selsalix.amara.startApp
import com.selsalix.amara.ui.activity.ChatBotActivity
import com.selsalix.amara.ui.activity.NewRegistrationActivity
import com.selsalix.amara.view.FloatingLabelEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** New SIM registration (NewRegistrationActivity), from the Home card's register button. */
@RunWith(RobolectricTestRunner::class)
class NewRegistrationTest : BackendTest() {

    @Test
    fun registersANewSimScannedFromItsCardAndIsLoggedIn() {
        val main = startApp()
        // The register button on the app's start screen opens the registration for a result.
        main.screen.tap(R.id.loginRegister)
        val reg = follow<NewRegistrationActivity>(shadowOf(main).nextStartedActivityForResult.intent)
        assertEquals(reg.getString(R.string.hint_customerId), reg.findViewById<FloatingLabelEditText>(R.id.reg_MsisdnCustomerId).hint.toString())

        reg.screen.tap(R.id.reg_img_customerid_qr)
        // Each scan goes through the scanner activity and returns its text to the field that asked
        // for it.
        scan(reg, "8995010112300000003")
        reg.screen.tap(R.id.reg_img_puk_qr)
        scan(reg, "12345678")
        reg.screen.type(R.id.reg_MsisdnPhoneNo, "0912345678")
        reg.screen.type(R.id.reg_FullName, "Aye Aye")
        reg.screen.tap(R.id.registrationFinish)
        // The code dialog's window is the root for typing and tapping its fields.
        val otp = shownDialog().window!!.decorView
        otp.type(R.id.registrationVerificationCode, backend.lastOtp("8900000003"))
        otp.tap(R.id.registrationVerificationVerify)
        idleUntil { reg.isFinishing }

        val account = backend.account("8900000003")
        assertEquals("Aye Aye", account.profile["fullName"].asString)
        // The test expects the new account's password to be the phone number typed into the form.
        assertEquals("0912345678", account.password)
        assertEquals(account.token, storedLogin()!!.authorization)
    }

    @Test
    fun formChecksServerErrorsAndTheOtpStep() {
        // Built on its own, without starting the app.
        val reg = Robolectric.buildActivity(NewRegistrationActivity::class.java).setup().get()
        val form = reg.screen
        form.type(R.id.reg_MsisdnCustomerId, "8900000003")
        form.type(R.id.reg_MsisdnPuk, "11112222")
        form.type(R.id.reg_MsisdnPhoneNo, "0912345678")
        form.tap(R.id.registrationFinish)
        // An empty name is caught on the form, before anything is sent.
        assertEquals(reg.getString(R.string.error_invalid_regName), form.errorOf(R.id.reg_FullName))

        form.type(R.id.reg_FullName, "Aye Aye")
        form.tap(R.id.registrationFinish)
        // A wrong PUK comes back from the server as an error on the PUK field.
        idleUntil { form.errorOf(R.id.reg_MsisdnPuk) == "Wrong PUK." }
        form.type(R.id.reg_MsisdnCustomerId, "8900000001")
        form.tap(R.id.registrationFinish)
        // A customer id that already has an account fails on the id field.
        idleUntil { form.errorOf(R.id.reg_MsisdnCustomerId) == "This SIM is already registered." }
        // None of the failed attempts made the backend send a code to this SIM.
        assertNull(backend.lastOtp("8900000003"))

        form.type(R.id.reg_MsisdnCustomerId, "8900000003")
        form.type(R.id.reg_MsisdnPuk, "12345678")
        form.tap(R.id.registrationFinish)
        val otp = shownDialog().window!!.decorView
        val code = backend.lastOtp("8900000003")
        otp.type(R.id.registrationVerificationCode, code + "0")
        otp.tap(R.id.registrationVerificationVerify)
        idleUntil { otp.errorOf(R.id.registrationVerificationCode) == "Wrong verification code." }
        // A wrong code keeps the screen open and stores no login.
        assertFalse(reg.isFinishing)
        assertNull(storedLogin())

        otp.tap(R.id.registrationVerificationResend)
        idleUntil { ShadowToast.getTextOfLatestToast() == reg.getString(R.string.registration_step4_resent) }
        // Types back the code sent before the resend.
        otp.type(R.id.registrationVerificationCode, code)
        otp.tap(R.id.registrationVerificationVerify)
        idleUntil { otp.errorOf(R.id.registrationVerificationCode) != null }
        assertNull("the resent code replaces the first", backend.account("8900000003"))

        form.tap(R.id.registrationHelp)
        // This screen's help button opens the chat bot, while the document registration's help
        // opens the live chat form.
        assertEquals(ChatBotActivity::class.java.name, shadowOf(reg).nextStartedActivity.component!!.className)
    }
}
