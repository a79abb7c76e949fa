package com.pelsavik.botsdk.models

/**
 * A card button: type "web_url" opens url, "phone_number" dials payload, "postback" sends
 * payload to the bot.
 */
class CarouselButton(
    val title: String? = null,
    val type: String? = null,
    val url: String = "",
    val payload: String? = null
)
