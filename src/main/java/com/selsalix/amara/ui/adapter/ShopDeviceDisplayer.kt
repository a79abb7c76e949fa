/*
 * Binds one shop device card and picks the list or grid card type from the view model's listGrid
 * value. It fills in the title, a "from" price and the icon. Tapping the card posts a
 * ShopDeviceClickedEvent with the device id and title.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.selsalix.amara.R
import com.selsalix.amara.ShopDeviceClickedEvent
import com.selsalix.amara.model.Device
import com.selsalix.amara.utilities.loadUrl
import com.selsalix.amara.utilities.moneyToString
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.viewmodel.ShopViewModel

import org.greenrobot.eventbus.EventBus

class ShopDeviceDisplayer(val device: Device, var shopViewModel: ShopViewModel) : ItemDisplayer {

    var lg : Int = 0

    init {
        this.lg = shopViewModel.listGrid
    }

    // 0 selects the list card, any other value the grid card
    override val viewType: ViewType get() {
        lg = shopViewModel.listGrid
        return if (lg == 0) ViewType.SHOP_DEVICE_CARD else ViewType.SHOP_DEVICE_CARD_GRID
    }

    override fun bind(view: View) {

        with(view) {
            findViewById<FontAwareTextView>(R.id.deviceTitle).text = device.title
            // The price line is the shop_device_from string, then a space, then the formatted
            // price.
            val fromPriceString = resources.getString(R.string.shop_device_from) + " " +
                    moneyToString(device.price, context)
            findViewById<FontAwareTextView>(R.id.devicePrice).text = fromPriceString
            val deviceIconImage = findViewById<ImageView>(R.id.deviceIcon)
            deviceIconImage.loadUrl(device.icon)
            findViewById<LinearLayout>(R.id.deviceCard).setOnClickListener {
                EventBus.getDefault().post(ShopDeviceClickedEvent(device.id, device.title))
            }

        }
    }
}
