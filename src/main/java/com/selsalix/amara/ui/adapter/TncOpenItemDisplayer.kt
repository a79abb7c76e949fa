/*
 * Binds an expanded terms item with question and answer, and reports itself to onTncClicked on
 * tap. It follows the collapsed item but uses the faqOpen view ids and TNC_OPEN_ITEM_CARD.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import android.widget.RelativeLayout
import com.selsalix.amara.R
import com.selsalix.amara.model.TncItem
import com.selsalix.amara.utilities.gone
import com.selsalix.amara.view.FontAwareTextView

class TncOpenItemDisplayer(val tncItem: TncItem, val isLast: Boolean, val imageRes: Int? = null,
                           private val onTncClicked: (ItemDisplayer) -> Unit) : ItemDisplayer{

    override val viewType: ViewType
        get() = ViewType.TNC_OPEN_ITEM_CARD

    override fun bind(view: View) {
        // Clears any listener from an earlier bind before the new one is attached.
        view.findViewById<RelativeLayout>(R.id.faqOpenCard).setOnClickListener(null)
        val border = view.findViewById<View>(R.id.faqOpenBorder)
        border.gone(isLast)
        view.findViewById<FontAwareTextView>(R.id.faqOpenTitle).text = tncItem.question
        view.findViewById<FontAwareTextView>(R.id.faqOpenText).text = tncItem.answer

        view.findViewById<RelativeLayout>(R.id.faqOpenCard).setOnClickListener {
            // Passing this lets the caller tell which displayer, and so which item, was tapped.
            onTncClicked(this)
        }
    }
}
