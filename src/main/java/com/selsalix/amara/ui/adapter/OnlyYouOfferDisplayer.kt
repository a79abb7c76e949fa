/*
 * Binds a Carousel offer to a row, filling in its title, subtitle and image. A tap on the row
 * passes the same item to the onClick callback.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import android.widget.ImageView

import com.selsalix.amara.R
import com.selsalix.amara.model.Carousel
import com.selsalix.amara.utilities.loadUrl
import com.selsalix.amara.view.FontAwareTextView

class OnlyYouOfferDisplayer(val item: Carousel, private val onClick: ((Carousel) -> Unit)) : ItemDisplayer {

    override val viewType: ViewType get() = ViewType.ONLY_YOU_OFFER_OFFER

    override fun bind(view: View) {

        view.findViewById<FontAwareTextView>(R.id.offerTitle).text = item.title
        view.findViewById<FontAwareTextView>(R.id.offerDescription).text = item.subtitle
        view.findViewById<ImageView>(R.id.offerImage).loadUrl(item.image, true)
        view.setOnClickListener { onClick.invoke(item) }
    }
}
