/*
 * Binds one specification row by writing the name and value strings into their two text views,
 * with no formatting applied.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import com.selsalix.amara.R
import com.selsalix.amara.view.FontAwareTextView

class DeviceDetailsSpecificationDisplayer(val name: String, val value: String) : ItemDisplayer {
    override val viewType: ViewType
        get() = ViewType.DEVICE_INFO_SPECIFICATION_CARD

    override fun bind(view: View) {
        view.findViewById<FontAwareTextView>(R.id.specificationName).text = name
        view.findViewById<FontAwareTextView>(R.id.specificationValue).text = value
    }
}
