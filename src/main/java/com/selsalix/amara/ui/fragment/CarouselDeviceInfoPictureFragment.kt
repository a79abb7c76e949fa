/*
 * Shows a single device picture that Picasso loads from a URL handed over through the fragment
 * arguments.
 */
package com.selsalix.amara.ui.fragment

import android.os.Bundle
import android.view.View
import com.selsalix.amara.R
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.fragment_device_info_carousel_item.view.*

class CarouselDeviceInfoPictureFragment : BaseFragment() {

    override val layoutId: Int =R.layout.fragment_device_info_carousel_item
    private var carouselImageUrl: String?=null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Read from the "picture" argument written by getInstance; it is null if the fragment was
        // built another way.
        carouselImageUrl = arguments?.getString("picture")
        Picasso.get().load(carouselImageUrl).into(requireView().devicePicture)

    }
    companion object{
        /**
         * Creation goes through here so the URL lands in arguments, which Android restores when it
         * recreates the fragment.
         */
        fun getInstance(picture: String): CarouselDeviceInfoPictureFragment {
            val fragment = CarouselDeviceInfoPictureFragment()
            fragment.arguments = Bundle().apply { putString("picture", picture) }
            return fragment
        }
    }


}
