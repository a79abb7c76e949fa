/*
 * Edits the customer profile from the More tab and checks each change against the account stored
 * in backend. profileScreen waits until the name has loaded and refreshing has stopped, since the
 * fields are filled again when loading ends and would overwrite earlier typing. The tests cover
 * the spinner lists, birth-date and e-mail validation, a phone change that needs a verification
 * code, an NRC photo required before the first save, and the QR code carrying the login name.
 */
package com.selsalix.amara.more

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.*
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.zxing.*
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.miguelbcr.ui.rx_paparazzo2.RxPaparazzo
import com.selsalix.amara.*
import com.selsalix.amara.model.*
import com.selsalix.amara.ui.activity.MainActivity
import com.selsalix.amara.ui.fragment.*
import com.selsalix.amara.view.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileTest : BackendTest() {
    private fun View.spinner(id: Int) = findViewById<Spinner>(id)
    /**
     * The profile stored for the account, read again on every call.
     */
    private fun profile(msisdn: String = "8900000001") = backend.account(msisdn).profile

    /** Opens the profile and waits until its loading has ended (the fields are filled again when it ends). */
    private fun MainActivity.profileScreen(name: String): View {
        val screen = tapMore<MyProfileFragment>(R.id.more_my_profile)
        val refresh = screen.findViewById<SwipeRefreshLayout>(R.id.profileSwipeRefresh)
        // Both conditions are needed, because the name can appear before refreshing ends.
        idleUntil { screen.findViewById<FloatingLabelEditText>(R.id.profileName).text == name && !refresh.isRefreshing }
        return screen
    }

    @Test
    fun profileLoadsWithItsListsAndSavesTheEdits() {
        val screen = moreTab().profileScreen("Kyaw Kyaw")
        assertEquals(screen.context.getString(R.string.hint_fullName), screen.findViewById<FloatingLabelEditText>(R.id.profileName).hint.toString())
        // The selected entries follow the ids stored in the profile.
        assertEquals("Engineer", (screen.spinner(R.id.occupation_Spinner).selectedItem as Occupation).title)
        assertEquals("Kamayut", (screen.spinner(R.id.township_Spinner).selectedItem as Township).title)
        assertEquals("Voucher", (screen.spinner(R.id.payment_Spinner).selectedItem as PaymentChannel).value)
        // The NRC block is hidden for this customer and shown for 8900000002.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.profileNRCLayout).visibility)

        screen.type(R.id.profileName, "Kyaw Zin")
        // Position 3 is saved as township id 3, while occupation keeps id 2, Engineer.
        screen.spinner(R.id.township_Spinner).setSelection(3)
        screen.click(R.id.profileSaveButton)
        idleUntil { profile()["fullName"].asString == "Kyaw Zin" }
        assertEquals(listOf(3, 2), listOf(profile()["township"].asInt, profile()["occupation"].asInt))
        assertEquals(screen.context.getString(R.string.profile_save_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun wrongBirthDateAndEmailAreShownOnTheirFields() {
        val screen = moreTab().profileScreen("Kyaw Kyaw")
        screen.type(R.id.profileDateOfBirth, "1990-05-12")
        screen.click(R.id.profileSaveButton)
        // The yyyy-MM-dd date is refused on the field right after the click, with no wait.
        assertEquals(screen.context.getString(R.string.error_invalid_birthday), screen.error(R.id.profileDateOfBirth))

        screen.type(R.id.profileDateOfBirth, "12/05/1990")
        screen.type(R.id.profileEmail, "not-an-address")
        screen.click(R.id.profileSaveButton)
        // The dd/MM/yyyy date passes, and the e-mail is then refused asynchronously, so its error
        // is awaited.
        idleUntil { screen.error(R.id.profileEmail) == "Wrong e-mail address." }
        // The refused save leaves the stored e-mail unchanged.
        assertEquals("user1@example.com", profile()["email"].asString)
    }

    @Test
    fun aNewPhoneNumberIsSavedOnlyWithTheCodeSentToIt() {
        val main = moreTab()
        main.profileScreen("Kyaw Kyaw").run {
            type(R.id.profilePhone, "09400000099")
            click(R.id.profileSaveButton)
        }
        // Changing the phone opens a verification screen at the top of the More tab.
        val verify = main.top<PhoneVerificationFragment>().requireView()
        idleUntil { "09400000099" in verify.findViewById<TextView>(R.id.phoneVerificationLabel).text }
        val code = backend.lastOtp("8900000001")

        // A code chosen to differ from the one sent.
        verify.type(R.id.phoneVerificationCode, if (code == "000000") "111111" else "000000")
        verify.click(R.id.phoneVerificationConfirm)
        idleUntil { verify.error(R.id.phoneVerificationCode) == "Wrong verification PIN." }
        // The refused code keeps the old number.
        assertEquals("09400000001", backend.account("8900000001").phoneNumber)

        verify.type(R.id.phoneVerificationCode, code)
        verify.click(R.id.phoneVerificationConfirm)
        idleUntil { backend.account("8900000001").phoneNumber == "09400000099" }
        // After the right code the profile screen is on top again.
        main.top<MyProfileFragment>()
    }

    @Test
    fun theNrcPhotoIsUploadedWithTheFirstSave() {
        // This customer has no NRC on file yet, so the NRC and agreement blocks are shown.
        val screen = moreTab("8900000002").profileScreen("Aye Aye")
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.profileNRCLayout).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layoutAgreement).visibility)
        screen.click(R.id.agreementCheckBox)
        // Position 2 is expected to be saved as Credit card below.
        screen.spinner(R.id.payment_Spinner).setSelection(2)

        // without a photo nothing is sent
        screen.click(R.id.profileSaveButton)
        // Idles once, after which isAgreed must still be false because nothing was sent.
        idleUntil { true }
        assertEquals(false, profile("8900000002")["isAgreed"].asBoolean)

        val photo = File(screen.context.cacheDir, "nrc.png")
        // A 60 by 40 PNG serves as the NRC photo.
        photo.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The file is queued in RxPaparazzo.PICKS before the gallery tap, and the wait below
        // checks that the upload view received it.
        RxPaparazzo.PICKS.add(photo)
        screen.click(R.id.uploadPhotoGallery)
        idleUntil { screen.findViewById<UploadPhotoView>(R.id.profileNRCFront).uri != null }
        screen.click(R.id.profileSaveButton)
        idleUntil { profile("8900000002")["isAgreed"].asBoolean }
        assertEquals(true, backend.account("8900000002").nrc!!.isNotEmpty())
        assertEquals("Credit card", profile("8900000002")["preferredPayment"].asString)
        // Once the NRC is on file the block hides.
        idleUntil { screen.findViewById<View>(R.id.profileNRCLayout).visibility == View.GONE }
    }

    @Test
    fun ownQrCodeHoldsTheLoginNameAndOpensLarger() {
        val screen = moreTab().profileScreen("Kyaw Kyaw")
        val qr = screen.findViewById<ImageView>(R.id.imgQrCode)
        val bitmap = (qr.drawable as BitmapDrawable).bitmap
        // Copies the pixels as ARGB ints, the form RGBLuminanceSource takes.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        // PURE_BARCODE tells ZXing that the image holds only the code, with no search needed.
        assertEquals("8900000001", QRCodeReader().decode(image, mapOf(DecodeHintType.PURE_BARCODE to true)).text)
        assertEquals("8900000001", screen.findViewById<TextView>(R.id.txtQrTitle).text.toString())

        qr.performClick()
        val dialog = dialogWith(R.id.img_dialog_qr)
        // The enlarged dialog must show the same Bitmap object, not a new rendering.
        assertSame(bitmap, (dialog.findViewById<ImageView>(R.id.img_dialog_qr).drawable as BitmapDrawable).bitmap)
        dialog.view.click(R.id.btnQrClose)
        idleUntil { !dialog.isShowing }
    }
}
