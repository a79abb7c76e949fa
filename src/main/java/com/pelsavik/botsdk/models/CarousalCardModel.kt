package com.pelsavik.botsdk.models

/**
 * One carousel card. A tap opens defaultAction, or acts as the only button when there is one.
 */
class CarousalCardModel(
    val imageUrl: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val gradientTopColor: String? = null,
    val gradientBottomColor: String? = null,
    val buttons: List<CarouselButton>? = null,
    val defaultAction: String? = null
)
