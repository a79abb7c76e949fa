/*
 * Binds one UsageMonthSummary to a usage history row. The title is the month name, the amount is
 * formatted by dataToStringFromGB, and tapping the row passes index back to onClick.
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

import org.joda.time.DateTime

class UsageHistoryDisplayer(
        val item: UsageMonthSummary,
        val index: Int,
        val onClick: (Int) -> Unit
) : ItemDisplayer {

    override val viewType: ViewType get() {
        return ViewType.USAGE_HISTORY
    }

    override fun bind(view: View) {
        // Only the year and month of the current time are replaced, so the title depends on those
        // two fields alone.
        val date = Date(DateTime.now().withYear(item.year).withMonthOfYear(item.month).millis)
        // Lowercasing and then capitalizing leaves a single leading capital, so "march" and
        // "MARCH" both become "March".
        view.findViewById<FontAwareTextView>(R.id.usageTitle).text = SimpleDateFormat("MMMM", Locale.getDefault()).format(date).toLowerCase().capitalize()
        view.findViewById<RippleTextView>(R.id.usageAmount).text = item.amount.dataToStringFromGB(view.context)

        view.setOnClickListener {
            onClick(index)
        }
    }
}
