/*
 * Binds a top-up entry row: shows the formatted minimum, prefills the amount with it, and on
 * submit sends the amount and account number to the callback when both are filled, or otherwise
 * sets an error on the first empty field. bind stores amountView, so setAmountPrefill works only
 * after bind has run.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import androidx.annotation.Keep
import com.selsalix.amara.R
import com.selsalix.amara.utilities.moneyToString
import com.selsalix.amara.view.FontAwareEditText
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.view.RippleButton

@Keep
class EnterTopupAmountWaveMoneyDisplayableItem(private val minAmount: Long, private val callback: (String, String) -> Unit) : ItemDisplayer {
    override val viewType: ViewType get() = ViewType.ENTER_TOPUP_AMOUNT_WAVE_MONEY

    lateinit var amountView : FontAwareEditText

    override fun bind(view: View) {
        val minTopupFormatted = minAmount.toDouble().moneyToString(view.context)
        view.findViewById<FontAwareTextView>(R.id.minTopupAmountValue).text = view.context.getString(R.string.topup_minAmount, minTopupFormatted)
        amountView = view.findViewById(R.id.enterTopupAmountValue)
        amountView.setText(minAmount.toString())

        view.findViewById<RippleButton>(R.id.enterTopupAmountSubmit).setOnClickListener {
            try {
                if( view.findViewById<FontAwareEditText>(R.id.enterTopupAmountValue).text.toString() !=""  &&
                    view.findViewById<FontAwareEditText>(R.id.enterAccountNumber).text.toString() !=""){
                    // Parsing through toInt and back drops leading zeros, so "0150" reaches the
                    // callback as "150". Text that is not a whole number within Int range throws
                    // and lands in the catch below, so the callback is skipped.
                    callback.invoke(view.findViewById<FontAwareEditText>(R.id.enterTopupAmountValue).text.toString().toInt().toString(),
                        view.findViewById<FontAwareEditText>(R.id.enterAccountNumber).text.toString())
                }
                else if( view.findViewById<FontAwareEditText>(R.id.enterTopupAmountValue).text.toString() ==""){
                    view.findViewById<FontAwareEditText>(R.id.enterTopupAmountValue).error = "Please fill Top-up amount"
                }
                else if( view.findViewById<FontAwareEditText>(R.id.enterAccountNumber).text.toString() ==""){
                    view.findViewById<FontAwareEditText>(R.id.enterAccountNumber).error = "Please fill your account number"
                }
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
    }
    fun setAmountPrefill(amount : String){
        // Takes decimal text and truncates it, so "250.75" becomes "250". Calling this before bind
        // throws, because amountView is still uninitialized.
        amountView.setText("${amount.toDouble().toLong()}")
    }
}
