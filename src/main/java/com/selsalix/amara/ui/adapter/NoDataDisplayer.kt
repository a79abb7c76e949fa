/*
 * Placeholder cell for an empty list, whose message is a string resource ID resolved each time the
 * cell is bound.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import com.selsalix.amara.R
import com.selsalix.amara.view.FontAwareTextView

class NoDataDisplayer(val textRes: Int) : ItemDisplayer {

    override val viewType: ViewType
        get() = ViewType.NO_DATA

    override fun bind(view: View) {
        view.findViewById<FontAwareTextView>(R.id.noDataHeader).text = view.context.getString(textRes)
    }
}
