/*
 * Fills a picture carousel. Each bind creates a fresh FragmentStatePagerAdapter over the given
 * fragment manager, gives it the picture strings and links a TabLayout of dots to the ViewPager.
 * Each page is a fragment built from one string of the list.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.selsalix.amara.R
import com.selsalix.amara.ui.fragment.BaseFragment
import com.selsalix.amara.ui.fragment.CarouselDeviceInfoPictureFragment

class DeviceDetailsPicturesCarouselDisplayer(
    val devicePictures: List<String>,
    val fragmentManager: FragmentManager
) : ItemDisplayer {
    override val viewType: ViewType
        get() = ViewType.DEVICE_INFO_PICTURES_CAROUSEL

    override fun bind(view: View) {
        val adapter = PagerAdapter(fragmentManager)

        // The adapter is attached before the TabLayout is set up, because setupWithViewPager
        // builds its tabs from the pager's current adapter.
        view.findViewById<ViewPager>(R.id.deviceCarouselViewPager).adapter = adapter
        adapter.setItems(devicePictures)
        view.findViewById<TabLayout>(R.id.deviceCarouselTabsDots)
            .setupWithViewPager(view.findViewById(R.id.deviceCarouselViewPager))
    }

    private class PagerAdapter(fm: FragmentManager) :
        FragmentStatePagerAdapter(fm) {

        /**
         * Starts empty, so getCount returns 0 until setItems runs.
         */
        var carousel: List<String> = mutableListOf<String>()

        override fun getCount(): Int {
            return carousel.size
        }

        override fun getItem(position: Int): BaseFragment {
            return CarouselDeviceInfoPictureFragment.getInstance(carousel[position])
        }

        fun setItems(pictures: List<String>) {
            this.carousel = pictures
            notifyDataSetChanged()
        }

    }
}
