/*
 * Wraps the device_pictures JSON list as pictures.
 */
package com.selsalix.amara.model

import com.google.gson.annotations.SerializedName

class DevicePictures constructor(@SerializedName("device_pictures") val pictures: List<String>)
