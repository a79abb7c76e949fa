/*
 * Binds one shop row. A tap hands the shop to the onShopSelected callback, the shop type picks the
 * icon, and the address and name are written. A distance label appears only when the user's
 * location is known.
 */
package com.selsalix.amara.ui.adapter

import android.location.Location
import android.view.View
import android.widget.ImageView

import com.selsalix.amara.R
import com.selsalix.amara.model.Shop
import com.selsalix.amara.model.ShopType
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.view.RippleTextView

class ShopDisplayableItem(
        private val shop: Shop,
        private val userLocation: Location?,
        private val onShopSelected: (Shop) -> Unit) : ItemDisplayer {

    override val viewType get() = ViewType.SHOP

    override fun bind(view: View) {

        with(view){

            setOnClickListener {
                onShopSelected(shop)
            }

            // Only EXP_CENTER and AUTHORIZED set an icon; any other type leaves the image as it
            // is.
            when (shop.type) {
                ShopType.EXP_CENTER -> findViewById<ImageView>(R.id.shopImage).setImageResource(R.drawable.ic_exp_center)
                ShopType.AUTHORIZED -> findViewById<ImageView>(R.id.shopImage).setImageResource(R.drawable.ic_authorized_dealers)
                else -> {}
            }
            findViewById<FontAwareTextView>(R.id.shopAddress).text = shop.address
            findViewById<FontAwareTextView>(R.id.shopName).text = shop.name

            // Both branches set visibility explicitly, so the label's state never depends on an
            // earlier binding of the same view.
            if (userLocation == null) {
                findViewById<RippleTextView>(R.id.shopDistance).visibility = View.GONE
            } else {
                findViewById<RippleTextView>(R.id.shopDistance).visibility = View.VISIBLE
                findViewById<RippleTextView>(R.id.shopDistance).text = shop.distanceToText(context, userLocation)
            }

        }

    }
}
