/*
 * Binds a collapsed terms item that shows only its question. When the card is tapped it hands
 * itself to onTncClicked, so the caller knows which item was chosen.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import android.widget.RelativeLayout
import com.selsalix.amara.R
import com.selsalix.amara.model.TncItem
import com.selsalix.amara.utilities.gone
import com.selsalix.amara.view.FontAwareTextView

class TncClosedItemDisplayer(val tncItem: TncItem, val isLast: Boolean,
                             val imageRes: Int? =  null,
                             private val onTncClicked: (ItemDisplayer) -> Unit) : ItemDisplayer{

    override val viewType: ViewType
        get() = ViewType.TNC_CLOSSED_ITEM_CARD

    override fun bind(view: View) {
        // Clears any listener left by an earlier bind before the new one is set below.
        view.findViewById<RelativeLayout>(R.id.faqClosedCard).setOnClickListener(null)

        val border = view.findViewById<View>(R.id.faqClosedBorder)
        // The border's visibility follows isLast through gone.
        border.gone(isLast)

        view.findViewById<FontAwareTextView>(R.id.faqTitle).text = tncItem.question
        view.findViewById<RelativeLayout>(R.id.faqClosedCard).setOnClickListener {
            onTncClicked(this)
        }
    }
}
