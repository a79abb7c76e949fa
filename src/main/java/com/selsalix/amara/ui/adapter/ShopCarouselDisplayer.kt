/*
 * Fills a carousel row: bind passes whether the carousel list is empty to gone for both the dot
 * tabs and the pager, sets a fresh CarouselPagerAdapter, and links the tabs to the pager. The
 * adapter builds one image page per entry on demand. Tapping a page posts ShopCarouselItemClicked
 * on the default EventBus with that entry's id, its title and the entry itself.
 */
package com.selsalix.amara.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.selsalix.amara.R
import com.selsalix.amara.ShopCarouselItemClicked
import com.selsalix.amara.model.Carousel
import com.selsalix.amara.utilities.gone
import com.squareup.picasso.Picasso

import org.greenrobot.eventbus.EventBus

class ShopCarouselDisplayer(val carousel: List<Carousel>,
                            val fragmentManager: FragmentManager) : ItemDisplayer {

    override val viewType get() = ViewType.SHOP_CAROUSEL

    override fun bind(view: View) {

        with(view){

            findViewById<TabLayout>(R.id.carouselTabsDots).gone(carousel.isEmpty())
            findViewById<ViewPager>(R.id.carouselViewPager).gone(carousel.isEmpty())
            // A new adapter is set on every bind, so a reused row pages over this displayer's
            // list. The tabs are linked afterwards so they take the new page count.
            findViewById<ViewPager>(R.id.carouselViewPager).adapter = CarouselPagerAdapter(context, carousel)
            findViewById<TabLayout>(R.id.carouselTabsDots)
                .setupWithViewPager(findViewById<ViewPager>(R.id.carouselViewPager))

        }
    }

    class CarouselPagerAdapter(val context: Context,
                               val carousels: List<Carousel>) : PagerAdapter() {

        override fun instantiateItem(container: ViewGroup, position: Int): Any {

            val inflater = LayoutInflater.from(context)
            // The page is inflated unattached and then added by hand, since a PagerAdapter adds
            // its own pages to the container. The view itself is returned as the page key, which
            // isViewFromObject matches by identity.
            val view = inflater.inflate(R.layout.fragment_shop_carousel_item, container, false)
            container.addView(view)

            Picasso.get().load(carousels[position].image).into(view.findViewById<ImageView>(R.id.carouselImage))
            view.findViewById<LinearLayout>(R.id.carouselItem).setOnClickListener {
                EventBus.getDefault().post(
                    ShopCarouselItemClicked(carousels[position].id, carousels[position].title, carousels[position]))
            }

            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
            container.removeView(view as View)
        }

        override fun getCount(): Int {
            return carousels.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }
    }
}
