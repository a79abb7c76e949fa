package com.pelsavik.botsdk.models

import com.google.gson.annotations.SerializedName

/**
 * The older "CAROUSEL" message, whose data is the bare list of cards.
 */
class BotResponseOldCarouselModel {
    @SerializedName("data")
    var carouselDataModel: MutableList<CarousalCardModel>? = null
}
