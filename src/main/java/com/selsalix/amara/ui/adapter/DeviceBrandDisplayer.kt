/*
 * Shows one BrandCompatibility as a brand card: bind writes its name into the card's text view and
 * makes a tap post a DeviceBrandSelectionEvent with the brand id and name on the default EventBus.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import android.widget.RelativeLayout
import com.selsalix.amara.DeviceBrandSelectionEvent
import com.selsalix.amara.R
import com.selsalix.amara.model.BrandCompatibility
import com.selsalix.amara.view.FontAwareTextView
import org.greenrobot.eventbus.EventBus

/**
 * Maps [BrandCompatibility] to instance of RecyclerView.adapter objects
 */
class DeviceBrandDisplayer(val brand: BrandCompatibility) : ItemDisplayer {
    override val viewType: ViewType
        get() = ViewType.DEVICE_BRAND_CARD

    override fun bind(view: View) {
        view.findViewById<FontAwareTextView>(R.id.brandName).text = brand.name
        view.findViewById<RelativeLayout>(R.id.brandCard).setOnClickListener {
            // name is asserted non-null, so tapping a brand without a name throws.
            EventBus.getDefault().post(DeviceBrandSelectionEvent(brand.id, brand.name!!))
        }
    }
}
