/*
 * Drives the five-step document registration through its fragments: SIM and PUK, document photos,
 * personal details, a one-time code and a password. The steps share one activity whose container
 * holds the current step, and each helper below types into it, taps its finish button and waits
 * for the next fragment. Photos come from a queue that the camera and gallery picks consume, so a
 * photo must be queued before each pick and the queue is emptied before each test. Server answers
 * come from the test backend, which also supplies the one-time codes and the accounts checked at
 * the end.
 */
package com.selsalix.amara.registration

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.selsalix.amara.BackendTest
import com.selsalix.amara.R
import com.selsalix.amara.idleUntil
import com.selsalix.amara.startApp
import com.selsalix.amara.ui.activity.RegistrationActivity
import com.selsalix.amara.ui.fragment.RegistrationDocsFragment
import com.selsalix.amara.ui.fragment.RegistrationInfoFragment
import com.selsalix.amara.ui.fragment.RegistrationMsisdnFragment
import com.selsalix.amara.ui.fragment.RegistrationPasswordFragment
import com.selsalix.amara.ui.fragment.RegistrationVerificationFragment
import com.selsalix.amara.view.UploadPhotoView
import com.miguelbcr.ui.rx_paparazzo2.RxPaparazzo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import kotlin.reflect.KClass

/** Registration with documents (RegistrationActivity, five steps), started by its intent. */
@RunWith(RobolectricTestRunner::class)
class DocumentRegistrationTest : BackendTest() {

    /**
     * Empties the pick queue before each test, so a photo left over from another test cannot fill
     * a slot that is meant to stay empty.
     */
    @Before
    fun noPhotos() = RxPaparazzo.PICKS.clear()

    @Test
    fun registersWithNrcPhotosAndSetsAPassword() {
        // The intent is built on the running app's activity, and follow asserts it names this
        // activity before starting it.
        val reg = follow<RegistrationActivity>(Intent(startApp(), RegistrationActivity::class.java))
        reg.sim("8900000005", "87654321")
        reg.next(RegistrationDocsFragment::class)
        reg.photo(R.id.registrationDocsFront, R.id.uploadPhotoTake)
        reg.photo(R.id.registrationDocsBack, R.id.uploadPhotoGallery)
        reg.next(RegistrationInfoFragment::class)
        reg.info()
        reg.next(RegistrationVerificationFragment::class)
        // The code is read from the backend, which holds the last one sent to this number.
        reg.screen.type(R.id.registrationVerificationCode, backend.lastOtp("8900000005"))
        reg.next(RegistrationPasswordFragment::class)
        reg.screen.type(R.id.registrationPasswordFirst, "secret12")
        reg.screen.type(R.id.registrationPasswordSecond, "secret12")
        reg.screen.tap(R.id.registrationFinish)
        // A successful password step finishes the activity; the result is only set once it does.
        idleUntil { reg.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(reg).resultCode)
        assertTrue(shadowOf(reg).resultIntent.getBooleanExtra("refresh_after_registration", false))
        val account = backend.account("8900000005")
        assertEquals("secret12", account.password)
        assertEquals("su@mail.mm", account.profile["email"].asString)
        assertNotNull(account.nrc)
        // The stored login must carry the token the backend issued to the new account.
        assertEquals(account.token, storedLogin()!!.authorization)
    }

    @Test
    fun simAndDocumentStepsWaitForTheServer() {
        // Starts the activity on the application context, without starting the app first.
        val reg = registration()
        reg.sim("8900000005", "11112222")
        // A wrong PUK shows the server's message on the PUK field and keeps the first step in
        // place.
        idleUntil { reg.screen.errorOf(R.id.registrationMsisdnPuk) == "Wrong PUK." }
        assertTrue(reg.step() is RegistrationMsisdnFragment)
        reg.sim("8900000005", "87654321")
        reg.next(RegistrationDocsFragment::class)

        // No photo is queued for this pick, and the test expects the camera error toast, leaving
        // the back slot empty.
        reg.findViewById<View>(R.id.registrationDocsBack).tap(R.id.uploadPhotoTake)
        idleUntil { ShadowToast.getTextOfLatestToast() == reg.getString(R.string.error_camera) }
        reg.photo(R.id.registrationDocsFront, R.id.uploadPhotoTake)
        reg.screen.tap(R.id.registrationFinish)
        // Waits for the request to end, so the step check below is not made while it may still
        // change.
        idleUntil { !reg.loading }
        assertTrue("NRC back missing (camera cancelled)", reg.step() is RegistrationDocsFragment)

        // Switching to the foreign-document form hides the NRC slots, and a single passport photo
        // is enough to move on.
        reg.screen.tap(R.id.registrationDocsForeignContainer)
        assertEquals(View.GONE, reg.findViewById<View>(R.id.registrationDocsFront).visibility)
        reg.photo(R.id.registrationDocsPassport, R.id.uploadPhotoGallery)
        reg.next(RegistrationInfoFragment::class)
    }

    @Test
    fun infoVerificationAndPasswordChecks() {
        val reg = registration()
        reg.sim("8900000005", "87654321")
        reg.next(RegistrationDocsFragment::class)
        reg.screen.tap(R.id.registrationDocsForeignContainer)
        reg.photo(R.id.registrationDocsPassport, R.id.uploadPhotoTake)
        reg.next(RegistrationInfoFragment::class)

        // Only the phone is filled, so the server rejects the step with its birth date message in
        // a dialog.
        reg.screen.type(R.id.registrationInfoPhone, "0923456789")
        reg.screen.tap(R.id.registrationFinish)
        val error = shownDialog()
        assertEquals(reg.getString(R.string.api_ErrorMessage_wrongRemindBirthdate), error.findViewById<TextView>(android.R.id.message).text)
        error.dismiss()
        assertTrue(reg.step() is RegistrationInfoFragment)
        reg.info()
        reg.next(RegistrationVerificationFragment::class)

        val code = backend.lastOtp("8900000005")
        // Appending a digit makes the code wrong while keeping it non-empty.
        reg.screen.type(R.id.registrationVerificationCode, code + "0")
        reg.screen.tap(R.id.registrationFinish)
        idleUntil { reg.screen.errorOf(R.id.registrationVerificationCode) == "Wrong verification code." }
        reg.screen.tap(R.id.registrationVerificationResend)
        idleUntil { ShadowToast.getTextOfLatestToast() == reg.getString(R.string.registration_step4_resent) }
        // The resend issues a new code, so the latest one is read again from the backend.
        reg.screen.type(R.id.registrationVerificationCode, backend.lastOtp("8900000005"))
        reg.next(RegistrationPasswordFragment::class)

        reg.screen.type(R.id.registrationPasswordFirst, "secret12")
        reg.screen.type(R.id.registrationPasswordSecond, "secret13")
        reg.screen.tap(R.id.registrationFinish)
        idleUntil { reg.screen.errorOf(R.id.registrationPasswordSecond) == "The passwords do not match." }
        // A failed password step leaves the backend without an account for this SIM.
        assertNull(backend.account("8900000005"))
    }

    private fun registration() =
        follow<RegistrationActivity>(Intent(RuntimeEnvironment.getApplication(), RegistrationActivity::class.java))

    /**
     * The current step is whatever fragment the container holds.
     */
    private fun RegistrationActivity.step() = supportFragmentManager.findFragmentById(R.id.registrationContainer)

    /**
     * Taps finish only if the expected step is not already showing, so a step that advanced by
     * itself is not tapped past.
     */
    private fun RegistrationActivity.next(expected: KClass<*>) {
        // Then waits for the expected fragment, which appears only after the server answers.
        if (!expected.isInstance(step())) screen.tap(R.id.registrationFinish)
        idleUntil { expected.isInstance(step()) }
    }

    /** Step 1: customer id and PUK, then the terms to accept. */
    private fun RegistrationActivity.sim(customerId: String, puk: String) {
        // Types both fields before the tap; the terms dialog that follows must be accepted before
        // the step is sent.
        screen.type(R.id.registrationMsisdnCustomerId, customerId)
        screen.type(R.id.registrationMsisdnPuk, puk)
        screen.tap(R.id.registrationFinish)
        (shownDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Step 2: a photo from the camera or the gallery into one of the document slots. */
    private fun RegistrationActivity.photo(slot: Int, source: Int) {
        // The photo is queued before the tap, so the pick finds it.
        queuePhoto()
        val view = findViewById<UploadPhotoView>(slot)
        view.tap(source)
        // The slot holds a uri once the picked photo has been taken in.
        idleUntil { view.uri != null }
    }

    /** Step 3: phone, e-mail and a date of birth from the date picker. */
    private fun RegistrationActivity.info() {
        screen.type(R.id.registrationInfoPhone, "0923456789")
        screen.type(R.id.registrationInfoEmail, "su@mail.mm")
        screen.tap(R.id.registrationInfoBirthDateClick)
        val picker = shownDialog() as DatePickerDialog
        // DatePicker months count from zero, so 4 is May.
        picker.updateDate(1990, 4, 12)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The birth date field is filled only after the picker's positive button is handled.
        idleUntil { screen.textOf(R.id.registrationInfoBirthDate).isNotEmpty() }
    }
}
