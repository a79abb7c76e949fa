/*
 * Callback that a fingerprint handler calls on a successful scan, passing along its stored context
 * values.
 */
package com.selsalix.amara.utilities

import android.hardware.fingerprint.FingerprintManager
import com.selsalix.amara.model.Login

interface AuthenticateDelegate {
    fun onSuccess(result: FingerprintManager.AuthenticationResult, index: Int, success: () -> Unit,loginBody:Login)
}
