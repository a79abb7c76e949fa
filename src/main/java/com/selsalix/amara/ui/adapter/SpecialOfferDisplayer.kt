/*
 * Fills a special-offer card from one Carousel item: the title and subtitle go into two text
 * views, the image is loaded from the item's URL, and a tap anywhere on the card passes that same
 * item back to the caller's handler.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import android.widget.ImageView
import com.selsalix.amara.R
import com.selsalix.amara.model.Carousel
import com.selsalix.amara.utilities.loadUrl
import com.selsalix.amara.view.FontAwareTextView

class SpecialOfferDisplayer(val item: Carousel, private val onClick: (Carousel) -> Unit) : ItemDisplayer {
    override fun bind(view: View) {
        view.findViewById<FontAwareTextView>(R.id.offerTitle).text = item.title
        view.findViewById<FontAwareTextView>(R.id.offerDescription).text = item.subtitle
        view.findViewById<ImageView>(R.id.offerImage).loadUrl(item.image, true)
        view.setOnClickListener { onClick.invoke(item) }
    }

    override val viewType: ViewType
        get() = ViewType.SPECIAL_OFFER
}
