package com.selsalix.amara

import com.selsalix.amara.model.Carousel

/* event used to communicate a Carousel item click */
class ShopCarouselItemClicked(val packageId: Long, val planName: String, val carousel: Carousel)
