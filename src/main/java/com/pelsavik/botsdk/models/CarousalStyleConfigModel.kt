package com.pelsavik.botsdk.models

/**
 * How a carousel is laid out: layout "continuous_scroll" or "show_one", card type ("seamless"),
 * text alignment ("center" or "left") and card width in dp (0 keeps the layout's width).
 */
class CarousalStyleConfigModel(
    val layout: String? = null,
    val type: String? = null,
    val alignment: String? = null,
    val width: Int = 0
)
