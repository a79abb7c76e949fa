package com.pelsavik.botsdk.ui.models

import com.pelsavik.botsdk.models.CarousalCardModel

/**
 * The cards of a carousel in the older format, kept on the chat message.
 */
class CarouselMessage {
    var carousels: List<CarousalCardModel>? = null
}
