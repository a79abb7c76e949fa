/*
 * Binds a section header in the purchase history list by writing the given string into the row's
 * header text view, and holds no other state.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import com.selsalix.amara.R
import com.selsalix.amara.view.FontAwareTextView

class PurchaseHistoryHeaderDisplayer(val item: String) : ItemDisplayer {

    override val viewType: ViewType
        get() = ViewType.PURCHASE_HISTORY_HEADER

    override fun bind(view: View) {
        view.findViewById<FontAwareTextView>(R.id.purchaseHistoryHeader).text = item
    }
}
