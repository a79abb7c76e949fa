/*
 * Reports whether Build's brand or manufacturer equals Samsung, ignoring case. Both values must be
 * non-null for a true result.
 */
package com.selsalix.amara.utilities

import android.os.Build

object SsdkVendorCheck {
    private var strBrand: String? = Build.BRAND
    private var strManufacturer: String? = Build.MANUFACTURER

    // detect Samsung devices.
    val isSamsungDevice: Boolean get() = strBrand.let { strBrand != null && strManufacturer != null && (strBrand.equals("Samsung", ignoreCase = true) || strManufacturer!!.equals("Samsung", ignoreCase = true)) }
}
