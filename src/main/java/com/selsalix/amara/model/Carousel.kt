/*
 * Carousel item typed by PromotionType. Button text, name and icon may be null, and button_text
 * maps to buttonText.
 */
package com.selsalix.amara.model

import com.google.gson.annotations.SerializedName

class Carousel constructor(
    val id: Long,
    val type: PromotionType,
    val subtitle: String,
    val title: String,
    @SerializedName("button_text")
    val buttonText: String?,
    val name: String?,
    val icon: String?,
    val image: String
)
