/*
 * Shows the top-up form for another account-number payment path, with the same steps as the
 * one-pay item: a formatted minimum label, a raw minimum prefill, and a submit that needs a
 * non-empty amount and account number. amountView is set in bind and reused by setAmountPrefill,
 * so prefill calls must come after the first bind.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import com.selsalix.amara.R
import com.selsalix.amara.utilities.moneyToString
import com.selsalix.amara.view.FontAwareEditText
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.view.RippleButton

class EnterTopupAmountSaiSaiPayDisplayableItem(
    private val minAmount: Long,
    private val callback: (String, String) -> Unit
) : ItemDisplayer {
    lateinit var amountView: FontAwareEditText

    override val viewType: ViewType
        get() = ViewType.ENTER_TOPUP_AMOUNT_SAI_SAI_PAY

    override fun bind(view: View) {
        val s = moneyToString(minAmount.toDouble(), view.context)
        view.findViewById<FontAwareTextView>(R.id.minTopupAmountValue)
            .text = view.context.getString(R.string.topup_minAmount, s)
        amountView = view.findViewById(R.id.enterTopupAmountValue)
        amountView.setText(minAmount.toString())
        // The listener looks the fields up again on each press, so it reads whatever text they
        // hold at that moment.
        view.findViewById<RippleButton>(R.id.enterTopupAmountSubmit).setOnClickListener {
            try {
                if (view.findViewById<FontAwareEditText>(R.id.enterTopupAmountValue).text.toString() != ""
                    && view.findViewById<FontAwareEditText>(R.id.enterAccountNumber).text.toString() != ""
                ) {
                    callback(
                        view.findViewById<FontAwareEditText>(R.id.enterTopupAmountValue).text.toString()
                            .toInt().toString(),
                        view.findViewById<FontAwareEditText>(R.id.enterAccountNumber).text.toString()
                    )
                } else {
                    // The amount check runs first, so when both fields are empty only the amount
                    // field is marked.
                    if (view.findViewById<FontAwareEditText>(R.id.enterTopupAmountValue).text.toString() == ""
                    ) {
                        view.findViewById<FontAwareEditText>(R.id.enterTopupAmountValue).error =
                            "Please fill Top-up amount"
                    } else if (view.findViewById<FontAwareEditText>(R.id.enterAccountNumber).text.toString() == ""
                    ) {
                        view.findViewById<FontAwareEditText>(R.id.enterAccountNumber).error =
                            "Please fill your account number"
                    }
                }

            } catch (e: NumberFormatException) {
                // An amount like "99999999999" exceeds the Int range and lands here: the trace is
                // printed and nothing else happens.
                e.printStackTrace()
            }

        }
    }

    fun setAmountPrefill(amount: String) {
        // Truncates through Double, so "20.99" becomes "20".
        amountView.setText(amount.toDouble().toLong().toString())
    }
}
