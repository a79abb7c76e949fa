/*
 * Top-up amount form for the account-number flow. bind shows the formatted minimum, prefills the
 * amount with the raw minimum and stores the amount field for setAmountPrefill. On submit, both
 * the amount and the account number must be non-empty before the callback gets the normalized
 * amount and the account text.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import com.selsalix.amara.R
import com.selsalix.amara.utilities.moneyToString
import com.selsalix.amara.view.FontAwareEditText
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.view.RippleButton

class EnterTopupAmountOnepayDisplayableItem(
    private val minAmount: Long,
    private val callback: (String, String) -> Unit
) : ItemDisplayer {
    lateinit var amountView: FontAwareEditText

    override val viewType: ViewType
        get() = ViewType.ENTER_TOPUP_AMOUNT_ONE_PAY

    override fun bind(view: View) {
        val s = moneyToString(minAmount.toDouble(), view.context)
        view.findViewById<FontAwareTextView>(R.id.minTopupAmountValue)
            .text = view.context.getString(R.string.topup_minAmount, s)
        amountView = view.findViewById(R.id.enterTopupAmountValue)
        amountView.setText(minAmount.toString())
        view.findViewById<RippleButton>(R.id.enterTopupAmountSubmit).setOnClickListener {
            try {
                // Only an exact empty string counts as missing, so spaces pass this check and then
                // make toInt throw. That exception is caught below, and no field error is shown.
                if (view.findViewById<FontAwareEditText>(R.id.enterTopupAmountValue).text.toString() != ""
                    && view.findViewById<FontAwareEditText>(R.id.enterAccountNumber).text.toString() != ""
                ) {
                    callback(
                        view.findViewById<FontAwareEditText>(R.id.enterTopupAmountValue).text.toString().toInt()
                            .toString(),
                        view.findViewById<FontAwareEditText>(R.id.enterAccountNumber).text.toString()
                    )
                } else {
                    // When both fields are empty, only the amount field gets an error. The account
                    // error appears on a later press, once an amount is entered.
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
                e.printStackTrace()
            }

        }
    }

    fun setAmountPrefill(amount: String) {
        // Must follow bind. "250.9" becomes "250" because toLong truncates the Double toward zero.
        amountView.setText(amount.toDouble().toLong().toString())
    }
}
