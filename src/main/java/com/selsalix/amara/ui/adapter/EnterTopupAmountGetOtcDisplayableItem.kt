/*
 * The same amount form as the plain top-up item, but the submit callback also receives a phone
 * number. bind keeps the amount field in amountView so setAmountPrefill can overwrite it later.
 * That call needs bind to have run first, or the lateinit access throws.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import com.selsalix.amara.R
import com.selsalix.amara.utilities.moneyToString
import com.selsalix.amara.view.FontAwareEditText
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.view.RippleButton

class EnterTopupAmountGetOtcDisplayableItem(
    private val minAmount: Long,
    private val callback: (String, String) -> Unit
) : ItemDisplayer {

    lateinit var amountView: FontAwareEditText

    override val viewType: ViewType
        get() = ViewType.ENTER_TOPUP_AMOUNT_GET_OTC

    override fun bind(view: View) {
        val s = moneyToString(minAmount.toDouble(), view.context)
        view.findViewById<FontAwareTextView>(R.id.minTopupAmountValue)
            .text = view.context.getString(R.string.topup_minAmount, s)
        amountView = view.findViewById(R.id.enterTopupAmountValue)
        amountView.setText(minAmount.toString())
        view.findViewById<RippleButton>(R.id.enterTopupAmountSubmit).setOnClickListener {
            try {
                // isNotBlank treats whitespace-only input as empty, so it gets the error message
                // instead of reaching toInt.
                if (view.findViewById<FontAwareEditText>(R.id.enterTopupAmountValue).text.toString()
                        .isNotBlank()
                ) {
                    callback(
                        view.findViewById<FontAwareEditText>(R.id.enterTopupAmountValue).text.toString()
                            .toInt()
                            .toString(),
                        view.findViewById<FontAwareEditText>(R.id.enterPhoneNumber).text.toString()
                    )
                } else {
                    if (view.findViewById<FontAwareEditText>(R.id.enterTopupAmountValue).text.toString().isBlank()) {
                        view.findViewById<FontAwareEditText>(R.id.enterTopupAmountValue).error =
                            "Please fill Top-up amount"
                    }
                }
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
    }

    fun setAmountPrefill(amount: String) {
        // Going through Double accepts decimal strings and truncates them, so "1500.75" fills in
        // "1500". A non-numeric string throws NumberFormatException here.
        amountView.setText(amount.toDouble().toLong().toString())
    }
}
