/*
 * Two small helpers: one reads a device identifier whose source depends on the Android version.
 * The other picks one user-facing message out of an API error response, using the caller's order
 * of error codes as the priority.
 */
package com.selsalix.amara.utilities

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

import com.selsalix.amara.api.ErrorResponse

object GeneralUtils {

    fun getUniqueID(context: Context): String? {
        var uniqueID: String? = null
        try {
            // Below API 23 the telephony device id is read, and from 23 on the ANDROID_ID setting;
            // any exception from either lookup is swallowed and leaves the result null.
            uniqueID = if (Build.VERSION.SDK_INT < 23) {
                (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId
            } else {
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            }
        } catch (e: Exception) {

        }

        return uniqueID
    }

    fun getError(
        response: ErrorResponse,
        vararg expectedCodes: ErrorResponse.ErrorCode
    ) : String? {
        val errorFields = expectedCodes.map { errCode ->
            response.fields.firstOrNull { field -> field.error == errCode }
        }

        // Codes are tried in argument order: with codes A, B and fields holding B then A, A's
        // message wins; no match or no codes gives null.
        return errorFields.firstOrNull { it != null }?.message
    }
}
