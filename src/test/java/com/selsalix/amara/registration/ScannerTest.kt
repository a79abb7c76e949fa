/*
 * Checks the QR scanner used by the new registration form: it asks for the camera, ignores frames
 * until the camera is allowed and until a frame holds a code, then finishes with the scanned text
 * and a field marker that tells the opener which field to fill. A cancelled scan must leave the
 * opener's field untouched.
 */
package com.selsalix.amara.registration

import android.Manifest
import android.app.Activity
import com.selsalix.amara.BackendTest
import com.selsalix.amara.R
import com.selsalix.amara.ui.activity.NewRegistrationActivity
import com.selsalix.amara.ui.activity.ScannerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** ScannerActivity returns the scanned text to the screen that opened it. */
@RunWith(RobolectricTestRunner::class)
class ScannerTest : BackendTest() {

    @Test
    fun scannerAsksForTheCameraAndReturnsTheScannedText() {
        // The PUK's QR button starts the scanner for a result, and its intent is reused to build
        // the scanner.
        val reg = Robolectric.buildActivity(NewRegistrationActivity::class.java).setup().get()
        reg.screen.tap(R.id.reg_img_puk_qr)
        val started = shadowOf(reg).nextStartedActivityForResult
        // The controller is kept so the scanner can be paused and resumed after the permission
        // changes.
        val controller = Robolectric.buildActivity(ScannerActivity::class.java, started.intent).setup()
        val scanner = controller.get()
        // Setting up the scanner requests the camera permission.
        assertTrue(Manifest.permission.CAMERA in shadowOf(scanner).lastRequestedPermission.requestedPermissions)
        scanner.scannerView!!.onPreviewFrame(qrFrame("12345678"), SIDE, SIDE)
        // Without the permission a frame with a valid code is ignored and the scanner stays open.
        assertFalse("no camera, no scan", scanner.isFinishing)

        shadowOf(scanner.application).grantPermissions(Manifest.permission.CAMERA)
        // The scanner is paused and resumed after the grant, and only then accepts frames.
        controller.pause().resume()
        // An all-white frame (every pixel -1) holds no code, so the scanner stays open.
        scanner.scannerView!!.onPreviewFrame(IntArray(SIDE * SIDE) { -1 }, SIDE, SIDE)
        assertFalse("a frame without a code", scanner.isFinishing)
        scanner.scannerView!!.onPreviewFrame(qrFrame("12345678"), SIDE, SIDE)
        assertTrue(scanner.isFinishing)
        val result = shadowOf(scanner).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        // The result names the field it was started from, here the PUK.
        assertEquals("PUK", result.getStringExtra("FROM"))

        // Delivers the scanner's result to the form, as the system would.
        shadowOf(reg).receiveResult(started.intent, Activity.RESULT_OK, result)
        assertEquals("12345678", reg.screen.textOf(R.id.reg_MsisdnPuk))
    }

    @Test
    fun aCancelledScanLeavesTheFieldAsItWas() {
        val reg = Robolectric.buildActivity(NewRegistrationActivity::class.java).setup().get()
        reg.screen.type(R.id.reg_MsisdnCustomerId, "8900000003")
        reg.screen.tap(R.id.reg_img_customerid_qr)
        // A null text backs out of the scanner instead of showing it a code.
        scan(reg, null)
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast())
        // The customer id typed before the scan is still there.
        assertEquals("8900000003", reg.screen.textOf(R.id.reg_MsisdnCustomerId))
    }
}
