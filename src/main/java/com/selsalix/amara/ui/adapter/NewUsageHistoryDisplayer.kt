/*
 * Formats one month's usage summary as a row, with the month as its title and the amount in GB as
 * readable text.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import com.selsalix.amara.R
import com.selsalix.amara.model.UsageMonthSummary
import com.selsalix.amara.utilities.dataToStringFromGB
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.view.RippleTextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NewUsageHistoryDisplayer(val item: UsageMonthSummary) : ItemDisplayer {

    override val viewType: ViewType
        get() = ViewType.USAGE_HISTORY

    override fun bind(view: View) {
        // The month's millis are wrapped in a java.util.Date because SimpleDateFormat only formats
        // Date values.
        val date = Date(item.getMonthDateTime().millis)
        // The pattern comes from a string resource, but the locale is fixed to English, so month
        // names ignore the device language.
        view.findViewById<FontAwareTextView>(R.id.usageTitle).text = SimpleDateFormat(view.context.getString(R.string.format_usageHistory_date), Locale("en")).format(date)
        view.findViewById<RippleTextView>(R.id.usageAmount).text = item.amount.dataToStringFromGB(view.context)
    }


}
