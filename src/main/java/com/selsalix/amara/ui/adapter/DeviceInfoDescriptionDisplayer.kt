/*
 * Binds the description card by writing the given description string straight into its single text
 * view.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import com.selsalix.amara.R
import com.selsalix.amara.view.FontAwareTextView

class DeviceInfoDescriptionDisplayer(val description: String) : ItemDisplayer {
    override val viewType: ViewType
        get() = ViewType.DEVICE_DESCRIPTION

    override fun bind(view: View) {
        view.findViewById<FontAwareTextView>(R.id.deviceDescriptionTextView).text = description
    }
}
