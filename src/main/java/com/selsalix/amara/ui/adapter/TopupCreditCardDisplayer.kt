/*
 * Shows a saved card's pan with the new-card icon, and sends the card to onCardSelected when the
 * whole row is tapped.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import android.widget.ImageView
import com.selsalix.amara.R
import com.selsalix.amara.model.TopupCreditCard
import com.selsalix.amara.view.FontAwareTextView

class TopupCreditCardDisplayer(private val card: TopupCreditCard,
                               private val onCardSelected: (TopupCreditCard) -> Unit) :
        ItemDisplayer {

    override fun bind(view: View) {
        view.findViewById<ImageView>(R.id.topupCreditCardIcon).setImageResource(R.drawable.ic_new_card)
        view.findViewById<FontAwareTextView>(R.id.topupCreditCardPan).text = card.pan

        view.setOnClickListener {
            onCardSelected(card)
        }
    }

    /**
     * Shares TOPUP_CREDIT_CARD with TopupNoCreditCardDisplayer, so both bind the same
     * topupCreditCardIcon and topupCreditCardPan views.
     */
    override val viewType: ViewType
        get() = ViewType.TOPUP_CREDIT_CARD
}
