/*
 * Binds one advertisement card. It sizes the card from the screen width, loads the advertisement's
 * image and passes clicks to the onClick callback with this advertisement.
 */
package com.selsalix.amara.ui.adapter

import android.app.Activity
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import com.selsalix.amara.R
import com.selsalix.amara.model.Advertisement
import com.selsalix.amara.utilities.loadUrl

class AdvertisementItemDisplayer(
        private val advertisement: Advertisement,
        private val isMoreThanOne: Boolean,
        private val activity: Activity,
        private val onClick: (Advertisement) -> Unit) : ItemDisplayer {
    override val viewType: ViewType
        get() = ViewType.ADVERTISEMENT_CARD


    override fun bind(view: View) {
        val displaymetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displaymetrics)
        var width = displaymetrics.widthPixels

        // When more than one ad is shown, each card loses a tenth of the screen width. For
        // example, 1080 px becomes 1080 - 1080 / 10 = 972.
        if (isMoreThanOne) {
            width -= width / 10
        }

        view.layoutParams.width = width
        // The width is divided by 3 before it is multiplied, so integer rounding happens first.
        // For example, 972 / 3 * 2 = 648 and 1000 / 3 * 2 = 666.
        view.layoutParams.height = width / 3 * 2


        val image = view.findViewById<ImageView>(R.id.img_advertisement)
        image.loadUrl(advertisement.image)
        view.setOnClickListener {
            onClick(advertisement)
        }
    }
}
