/*
 * Shows one top-up amount as formatted money. On tap it passes minAmount, together with the amount
 * as text, to onAmountSelected.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import com.selsalix.amara.R
import com.selsalix.amara.utilities.moneyToString
import com.selsalix.amara.view.FontAwareTextView

class TopupAmountDisplayableItem(private val amount: Double, private val minAmount: Long,
                                 private val onAmountSelected: (Long, String) -> Unit) :
        ItemDisplayer {

    override fun bind(view: View) {
        view.findViewById<FontAwareTextView>(R.id.topupAmountText).text =
                amount.moneyToString(view.context)
        view.findViewById<FontAwareTextView>(R.id.topupAmountText).setOnClickListener {
            // amount.toString() gives Kotlin's Double text, so 50.0 is sent as "50.0" and not as
            // the formatted label on screen.
            onAmountSelected(minAmount, amount.toString())
        }
    }

    override val viewType: ViewType
        get() = ViewType.TOPUP_AMOUNT
}
