/*
 * Brand entry with a nullable name and an image url read from image_url.
 */
package com.selsalix.amara.model

import com.google.gson.annotations.SerializedName

class BrandCompatibility constructor(
    val id: Long,
    val name: String?,
    @SerializedName("image_url")
    val imageUrl: String
)
