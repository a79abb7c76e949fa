/*
 * Sizes a horizontal offer card from the activity's display width, loads the carousel image into
 * it and forwards taps to onClick.
 */
package com.selsalix.amara.ui.adapter

import android.app.Activity
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView

import com.selsalix.amara.R
import com.selsalix.amara.model.Carousel
import com.selsalix.amara.utilities.loadUrl

class OnlyYouOffersItemDisplayer(val carousel: Carousel, val activity: Activity, private val onClick: ((Carousel) -> Unit)) : ItemDisplayer {

    override val viewType: ViewType get() = ViewType.ONLY_YOU_OFFER_CARD

    override fun bind(view: View) {
        val displaymetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displaymetrics)
        // The width comes from the display metrics, not the parent. For example, 1080 px gives
        // 1080 - 1080/5 = 864 px, and integer division rounds the subtracted fifth down.
        val devicewidth = displaymetrics.widthPixels
        // Card takes four fifths of the screen width
        view.layoutParams.width = devicewidth - devicewidth / 5
        view.findViewById<ImageView>(R.id.img_onlyyouoffer).loadUrl(carousel.image)
        view.setOnClickListener { onClick.invoke(carousel) }
    }
}
