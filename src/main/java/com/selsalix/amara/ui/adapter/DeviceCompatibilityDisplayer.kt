/*
 * Binds a device entry to a card: the device name goes into a text view, and the icon shows one of
 * two drawables chosen by the device's compatibility flag.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import android.widget.ImageView
import com.selsalix.amara.R
import com.selsalix.amara.model.CompatibleDevice
import com.selsalix.amara.view.FontAwareTextView

class DeviceCompatibilityDisplayer(val device: CompatibleDevice) : ItemDisplayer {
    override val viewType: ViewType
        get() = ViewType.DEVICE_COMPATIBILITY_CARD

    override fun bind(view: View) {
        view.findViewById<FontAwareTextView>(R.id.deviceName).text = device.name
        // Both branches set the same ImageView, so a recycled card never keeps the icon from its
        // previous state.
        if (device.isCompatible)
            view.findViewById<ImageView>(R.id.deviceCompatibilityIcon)
                .setImageDrawable(view.resources.getDrawable(R.drawable.ic_device_compatible))
        else
            view.findViewById<ImageView>(R.id.deviceCompatibilityIcon)
                .setImageDrawable(view.resources.getDrawable(R.drawable.ic_device_not_compatible))

    }
}
