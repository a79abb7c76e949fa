/*
 * Renders a top-up amount form. bind shows the minimum as formatted money and prefills the input
 * with the raw minimum. On submit, the entered amount is passed to the callback as a normalized
 * integer string.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import com.selsalix.amara.R
import com.selsalix.amara.utilities.moneyToString
import com.selsalix.amara.view.FontAwareEditText
import com.selsalix.amara.view.FontAwareTextView

class EnterTopupAmountDisplayableItem(
    private val minAmount: Long,
    private val callback: (String) -> Unit
) : ItemDisplayer {
    override val viewType: ViewType
        get() = ViewType.ENTER_TOPUP_AMOUNT

    override fun bind(view: View) {
        val s = moneyToString(minAmount.toDouble(), view.context)
        view.findViewById<FontAwareTextView>(R.id.minTopupAmountValue)
            .text = view.context.getString(R.string.topup_minAmount, s)
        view.findViewById<FontAwareEditText>(R.id.enterTopupAmountValue)
            .setText(minAmount.toString())
        view.findViewById<FontAwareTextView>(R.id.enterTopupAmountSubmit)
            .setOnClickListener {
                try {
                    if (view.findViewById<FontAwareEditText>(R.id.enterTopupAmountValue).text.toString() != "") {

                        // toInt().toString() strips leading zeros, so "0050" reaches the callback
                        // as "50". Text that is not a whole number fitting an Int, such as "12.5"
                        // or only spaces, throws and skips the callback.
                        callback(view.findViewById<FontAwareEditText>(R.id.enterTopupAmountValue).text.toString().toInt().toString())

                    } else {
                        view.findViewById<FontAwareEditText>(R.id.enterTopupAmountValue).error = "Please fill Top-up amount "
                    }

                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
    }
}
