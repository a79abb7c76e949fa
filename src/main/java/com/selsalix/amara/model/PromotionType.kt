/*
 * Maps the JSON strings device and plan onto these enum constants through Gson.
 */
package com.selsalix.amara.model

import com.google.gson.annotations.SerializedName

enum class PromotionType {
    @SerializedName("device") Device,
    @SerializedName("plan") Plan
}
