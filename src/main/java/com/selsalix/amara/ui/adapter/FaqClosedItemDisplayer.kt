/*
 * Binds a collapsed FAQ row: it shows the question, passes isLast to the border's gone toggle, and
 * reports taps by handing this displayer itself to onFaqClicked, so the caller knows which entry
 * was pressed.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import android.widget.RelativeLayout
import androidx.annotation.Keep
import com.selsalix.amara.R
import com.selsalix.amara.model.FaqItem
import com.selsalix.amara.utilities.gone
import com.selsalix.amara.view.FontAwareTextView

@Keep
class FaqClosedItemDisplayer(val faqItem: FaqItem, val isLast: Boolean, val imageRes: Int? = null, private val onFaqClicked: (ItemDisplayer) -> Unit) : ItemDisplayer {

    override val viewType: ViewType get() = ViewType.FAQ_CLOSSED_ITEM_CARD

    override fun bind(view: View) {
        // Drops any listener left from an earlier bind of a recycled view before the new one is
        // set below.
        view.findViewById<RelativeLayout>(R.id.faqClosedCard).setOnClickListener(null)
        view.findViewById<View>(R.id.faqClosedBorder).gone(isLast)
        view.findViewById<FontAwareTextView>(R.id.faqTitle).text = faqItem.question
        view.findViewById<RelativeLayout>(R.id.faqClosedCard).setOnClickListener { onFaqClicked.invoke(this) }
    }
}
