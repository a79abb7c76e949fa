/*
 * Detailed device model with picture strings from device_pictures, specifications and a
 * description, plus an optional description_url mapped to descriptionUrl.
 */
package com.selsalix.amara.model

import com.google.gson.annotations.SerializedName

class DeviceItemInfo constructor(
    val id: Long,
    val title: String,
    val price: Double,
    val icon: String,
    @SerializedName("device_pictures")
    val devicePictures: List<String>,
    val specifications: List<DeviceSpecification>,
    val description: String,
    @SerializedName("description_url")
    val descriptionUrl: String?
)
