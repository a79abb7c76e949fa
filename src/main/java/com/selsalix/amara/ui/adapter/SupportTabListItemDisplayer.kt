/*
 * Binds one support tile. The title text and the background icon come from resource ids, the
 * ticket count goes to the badge view, and a tap on the whole tile runs the given callback.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import android.widget.ImageView
import com.selsalix.amara.R
import com.selsalix.amara.view.BadgeView
import com.selsalix.amara.view.FontAwareTextView

class SupportTabListItemDisplayer(
    val title: Int,
    val icon: Int,
    private val onItemClicked: () -> Unit,
    val ticketCount: Int? = null

) : ItemDisplayer {


    override fun bind(view: View) {
        view.findViewById<FontAwareTextView>(R.id.supportItemText).text = view.resources.getText(title)
        view.findViewById<BadgeView>(R.id.itemTicketsBadge).animateBadgeText(ticketCount)
        view.findViewById<ImageView>(R.id.supportItemIcon).setBackgroundResource(icon)
        view.setOnClickListener { onItemClicked() }
    }

    override val viewType: ViewType
        get() = ViewType.SUPPORT_LIST_CARD
}
