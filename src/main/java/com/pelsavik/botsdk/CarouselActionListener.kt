package com.pelsavik.botsdk

import com.pelsavik.botsdk.models.CarouselButton

/**
 * Taps in bot messages: a carousel button that closes the chat, and an option or postback that
 * is sent back to the bot.
 */
interface CarouselActionListener {
    fun onCarouselButtonClick(carouselButton: CarouselButton?)

    fun onOptionSelected(text: String?, type: String?, payload: String?)
}
