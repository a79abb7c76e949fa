/*
 * Runs one fingerprint scan and reports the result. A caller builds it with a delegate, an index,
 * a success callback and a Login body, then calls startAuth. On success, all four values go to the
 * delegate unchanged. Errors and failed matches only show a toast. stopAuth cancels the scan
 * through the CancellationSignal kept from startAuth.
 */
package com.selsalix.amara.utilities

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.selsalix.amara.model.Login

class FingerprintHandler1(private val context: Context,private val delegate: AuthenticateDelegate,private val index: Int,private val success: () -> Unit,private val loginBody:Login) : FingerprintManager.AuthenticationCallback() {

    private var cancellationSignal: CancellationSignal? = null


    /**
     * Creates a fresh CancellationSignal on every call, so stopAuth only cancels the most recent
     * scan.
     */
    fun startAuth(manager: FingerprintManager, cryptoObject: FingerprintManager.CryptoObject) {

        cancellationSignal = CancellationSignal()
        // Without the fingerprint permission, it returns silently and no callback ever fires.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // Passing a null handler makes the framework deliver the callbacks on the main looper.
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null)
    }

    override fun onAuthenticationError(errMsgId: Int, errString: CharSequence) {

        Toast.makeText(context, "Authentication error\n$errString", Toast.LENGTH_LONG).show()
    }

    /**
     * Help hints during scanning are ignored.
     */
    override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence) {
    }

    override fun onAuthenticationFailed() {

        Toast.makeText(context, "Authentication failed", Toast.LENGTH_LONG).show()
    }

    override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) {

        delegate.onSuccess(result,index,success,loginBody)
    }

    /**
     * Does nothing if startAuth never ran or the signal is already cancelled.
     */
    fun stopAuth() {
        if (cancellationSignal != null)
        if (!cancellationSignal!!.isCanceled) cancellationSignal!!.cancel()
    }
}
