/*
 * Displays one carousel entry. getInstance stores the Carousel as JSON in the arguments, onCreate
 * parses it back with the same Api.gSon, and onViewCreated fills the subtitle, title, button label
 * and image. Pressing the button posts a ShopCarouselItemClicked event on the default EventBus and
 * leaves the reaction to its subscribers.
 */
package com.selsalix.amara.ui.fragment

import android.os.Bundle
import android.view.View
import com.selsalix.amara.R
import com.selsalix.amara.ShopCarouselItemClicked
import com.selsalix.amara.api.Api
import com.selsalix.amara.model.Carousel
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.fragment_shop_carousel_item.view.*
import org.greenrobot.eventbus.EventBus
import java.util.Locale

class CarouselItemFragment : BaseFragment() {

    override val layoutId: Int = R.layout.fragment_shop_carousel_item
    /**
     * Set in onCreate; onViewCreated and onLanguageChanged both read it, so they must run after
     * onCreate.
     */
    private lateinit var item: Carousel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both !! throw if the fragment was created without the "carousel" argument that
        // getInstance supplies.
        item = arguments!!.getString("carousel")!!.let {
            Api.gSon.fromJson(it, Carousel::class.java)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().carouselCategory.text = item.subtitle
        requireView().carouselTitle.text = item.title
        requireView().carouselButton.text = item.buttonText

        Picasso.get().load(item.image).into(requireView().carouselImage)

        requireView().carouselButton.setOnClickListener {
            EventBus.getDefault().post(ShopCarouselItemClicked(item.id, item.title, item))
        }
    }

    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)

        // Assigns the same fields from item again; item itself is not reloaded.
        requireView().carouselCategory.text = item.subtitle
        requireView().carouselTitle.text = item.title
        requireView().carouselButton.text = item.buttonText

    }

    companion object {
        fun getInstance(carousel: Carousel): CarouselItemFragment {
            val fragment = CarouselItemFragment()
            fragment.arguments = Bundle().apply { putString("carousel", Api.gSon.toJson(carousel)) }
            return fragment
        }
    }
}
