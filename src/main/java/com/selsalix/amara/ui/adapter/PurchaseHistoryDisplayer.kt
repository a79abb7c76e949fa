/*
 * Binds one purchase history row with a formatted time, the title, and an amount pill. The pill's
 * text, background and text color depend on whether the purchase is data or balance. Data amounts
 * are formatted as gigabytes from a Float and balance amounts as money, and positive amounts get a
 * leading plus sign.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import androidx.core.content.ContextCompat
import com.selsalix.amara.R
import com.selsalix.amara.model.Purchase
import com.selsalix.amara.utilities.dataToStringFromGB
import com.selsalix.amara.utilities.dateToString
import com.selsalix.amara.utilities.moneyToString
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.view.RippleTextView

class PurchaseHistoryDisplayer(val item: Purchase) : ItemDisplayer {

    override val viewType: ViewType
        get() = ViewType.PURCHASE_HISTORY

    override fun bind(view: View) {
        view.findViewById<FontAwareTextView>(R.id.purchaseHistoryTime).text =
            dateToString(view.context.getString(R.string.format_purchaseHistory_time), item.time)
        view.findViewById<FontAwareTextView>(R.id.purchaseHistoryTitle).text = item.title
        // These when expressions must cover every PurchaseType, so adding a type means updating
        // all three blocks.
        val amountText = when (item.type) {
            Purchase.PurchaseType.data -> dataToStringFromGB(item.amount.toFloat(), view.context)
            Purchase.PurchaseType.balance -> moneyToString(item.amount, view.context)
        }
        val amountColor = when (item.type) {
            Purchase.PurchaseType.data -> ContextCompat.getColor(view.context, R.color.liteGreenBackground)
            Purchase.PurchaseType.balance -> ContextCompat.getColor(view.context, R.color.purchaseHistorySimple)
        }
        val textColor = when (item.type) {
            Purchase.PurchaseType.data -> ContextCompat.getColor(view.context, R.color.colorPrimaryDark)
            Purchase.PurchaseType.balance -> ContextCompat.getColor(view.context, R.color.blackText)
        }
        // The radius is read as whole pixels and passed on as a Float.
        val amountRadius = view.resources.getDimensionPixelSize(R.dimen.purchase_history_amount_radius)
        view.findViewById<RippleTextView>(R.id.purchaseHistoryAmount).setRippleBackground(amountColor, amountRadius.toFloat())
        view.findViewById<RippleTextView>(R.id.purchaseHistoryAmount).setTextColor(textColor)
        // For example, an amount of 5 is shown as "+" followed by its formatted text, while 0 or a
        // negative amount is shown as formatted, without a plus.
        if (item.amount > 0)
            view.findViewById<RippleTextView>(R.id.purchaseHistoryAmount).text = "+$amountText"
        else
            view.findViewById<RippleTextView>(R.id.purchaseHistoryAmount).text = amountText
    }
}
