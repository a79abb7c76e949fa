/*
 * Binds one offer card in the horizontal offers strip, loading the carousel image from its URL and
 * passing the carousel to onClick when the card is tapped.
 */
package com.selsalix.amara.ui.adapter

import android.app.Activity
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import androidx.annotation.Keep
import com.selsalix.amara.R
import com.selsalix.amara.model.Carousel
import com.selsalix.amara.utilities.loadUrl

@Keep
class GeneralOffersItemDisplayer(val carousel: Carousel, val activity: Activity, private val onClick: (Carousel) -> Unit) : ItemDisplayer {

    override val viewType: ViewType get() = ViewType.GENERAL_OFFER_CARD

    override fun bind(view: View) {
        val metrics1 = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics1)

        val width1 = metrics1.widthPixels

        // Card width is the screen width less a fifth, using integer division, so a
        // 1080-pixel-wide display gives 1080 - 216 = 864.
        view.layoutParams.width = width1 - (width1 / 5)

        val imageView = view.findViewById<ImageView>(R.id.img_generaloffer)
        imageView.loadUrl(carousel.image)

        view.setOnClickListener {
            onClick(carousel)
        }
    }
}
