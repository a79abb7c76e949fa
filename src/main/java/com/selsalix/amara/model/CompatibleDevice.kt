/*
 * Pairs a device name with a flag that says whether it is compatible.
 */
package com.selsalix.amara.model

import com.google.gson.annotations.SerializedName

class CompatibleDevice constructor(
    val name: String,
    @SerializedName("isCompatible")
    val isCompatible: Boolean
)
