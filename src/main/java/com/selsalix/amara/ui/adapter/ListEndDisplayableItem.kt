/*
 * Sizes a trailing spacer row to layHeight pixels. Reassigning layoutParams makes the view request
 * a new layout with that height.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import androidx.annotation.Keep

@Keep
class ListEndDisplayableItem(private val layHeight: Int) : ItemDisplayer {
    override val viewType: ViewType get() = ViewType.LIST_END_DIVIDER

    override fun bind(view: View) {
        view.layoutParams.height = layHeight
        view.layoutParams = view.layoutParams
    }

}
