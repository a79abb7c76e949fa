/*
 * Fills the card row with a chevron and the topup_newCard label in place of a saved card, and
 * calls onCardSelected with null when tapped.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import android.widget.ImageView
import com.selsalix.amara.R
import com.selsalix.amara.model.TopupCreditCard
import com.selsalix.amara.view.FontAwareTextView

class TopupNoCreditCardDisplayer(private val onCardSelected: (TopupCreditCard?) -> Unit) :
        ItemDisplayer {

    override fun bind(view: View) {
        view.findViewById<ImageView>(R.id.topupCreditCardIcon).setImageResource(R.drawable.ic_chevron_right)
        view.findViewById<FontAwareTextView>(R.id.topupCreditCardPan).setText(R.string.topup_newCard)

        view.setOnClickListener {
            // null is passed in place of a card, which is why the callback's parameter is
            // nullable.
            onCardSelected(null)
        }
    }

    override val viewType: ViewType
        get() = ViewType.TOPUP_CREDIT_CARD
}
