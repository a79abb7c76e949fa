package com.pelsavik.botsdk.models

import com.google.gson.annotations.SerializedName

/**
 * A "CAROUSEL" message whose data is an object with the cards and their style.
 */
class BotResponseCarouselModel {
    @SerializedName("data")
    var carouselData: CarouselData? = null
}
