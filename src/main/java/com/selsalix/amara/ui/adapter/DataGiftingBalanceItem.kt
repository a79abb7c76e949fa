/*
 * Shows the current data balance for the gifting screen, with the text chosen by balances.status.
 * Plans that carry remaining data show it. Pay-as-you-go, limited-speed and zero-GB show a value
 * formatted from zero. Unlimited and suspended show fixed strings.
 */
package com.selsalix.amara.ui.adapter

import android.view.View

import com.selsalix.amara.R
import com.selsalix.amara.model.Balances
import com.selsalix.amara.utilities.dataToStringFromGB
import com.selsalix.amara.view.FontAwareTextView

class DataGiftingBalanceItem(val balances: Balances) : ItemDisplayer {
    override val viewType: ViewType get() {
        return ViewType.DATA_GIFTING_BALANCE
    }

    override fun bind(view: View) {
        // The when is used as an expression, so it must cover every Status; a new status will not
        // compile until it gets a branch here.
        val str: String = when (balances.status) {
            Balances.Status.active -> {
                // For active status, currentPlan and its remainingData must both be non-null;
                // either null throws here, and the unlimitedAddon branch has the same requirement.
                val plan = balances.currentPlan!!
                dataToStringFromGB(plan.remainingData!!, view.context)
            }
            Balances.Status.payAsYouGo -> {
                dataToStringFromGB(0f, view.context)
            }
            Balances.Status.limitedSpeed -> {
                dataToStringFromGB(0f, view.context)
            }
            Balances.Status.zeroGB -> {
                dataToStringFromGB(0f, view.context)
            }
            Balances.Status.unlimitedPlan -> {
                view.context.getString(R.string.pack_unlimited)
            }
            Balances.Status.unlimitedAddon -> {
                val plan = balances.currentPlan!!
                dataToStringFromGB(plan.remainingData!!, view.context)
            }
            Balances.Status.suspended -> {
                view.context.getString(R.string.plan_suspended_title)
            }
        }
        view.findViewById<FontAwareTextView>(R.id.dataGiftingCurrentBalance).text = str
    }
}
