package com.selsalix.amara.registration

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.miguelbcr.ui.rx_paparazzo2.RxPaparazzo
import com.selsalix.amara.Preferences
import com.selsalix.amara.idleUntil
import com.selsalix.amara.ui.activity.ScannerActivity
import com.selsalix.amara.view.FloatingLabelEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Starts the activity that the intent names, as the system would. */
inline fun <reified T : Activity> follow(intent: Intent): T {
    assertEquals(T::class.java.name, intent.component!!.className)
    return Robolectric.buildActivity(T::class.java, intent).setup().get()
}

val Activity.screen: View get() = window.decorView

fun View.type(id: Int, text: String) = findViewById<FloatingLabelEditText>(id).setText(text)

fun View.textOf(id: Int) = findViewById<FloatingLabelEditText>(id).text

fun View.errorOf(id: Int) = findViewById<FloatingLabelEditText>(id).error?.toString()

/** Taps as a person can: only an enabled view, once it is shown. */
fun View.tap(id: Int) {
    idleUntil { findViewById<View>(id)?.isShown == true }
    val view = findViewById<View>(id)
    assertTrue("${view.resources.getResourceEntryName(id)} is disabled", view.isEnabled)
    view.performClick()
    ShadowLooper.idleMainLooper()
}

/** The dialog that is showing, once one is. */
fun shownDialog(): Dialog {
    idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
    return ShadowDialog.getLatestDialog()
}

fun storedLogin() = Preferences.loginPref.getValue(RuntimeEnvironment.getApplication())

/** A camera frame (ARGB pixels, SIDE x SIDE) showing a QR code of the text. */
const val SIDE = 200
fun qrFrame(text: String): IntArray {
    val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIDE, SIDE)
    return IntArray(SIDE * SIDE) { if (code[it % SIDE, it / SIDE]) 0xFF000000.toInt() else -1 }
}

/**
 * Runs the scanner that the opener started for a result, with the camera allowed: it is shown the
 * QR code of the text (or left with back when text is null), and its result goes back to the opener.
 */
fun scan(opener: Activity, text: String?) {
    val started = shadowOf(opener).nextStartedActivityForResult
    shadowOf(opener.application).grantPermissions(Manifest.permission.CAMERA)
    val scanner = follow<ScannerActivity>(started.intent)
    if (text == null) scanner.onBackPressed() else scanner.scannerView!!.onPreviewFrame(qrFrame(text), SIDE, SIDE)
    assertTrue(scanner.isFinishing)
    shadowOf(opener).receiveResult(started.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
    ShadowLooper.idleMainLooper()
}

/** Queues a photo for the next camera or gallery pick. */
fun queuePhoto() {
    val file = File.createTempFile("photo", ".png").apply { deleteOnExit() }
    ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file)
    RxPaparazzo.PICKS.add(file)
}
