/*
 * Adapter that labels each UsageMonthSummary in one TextView, built the same way for the closed
 * view and the dropdown rows. The current month shows a fixed string, and any other month shows a
 * month and year pair filled into a format string resource.
 */
package com.selsalix.amara.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.selsalix.amara.R
import com.selsalix.amara.model.UsageMonthSummary

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UsageMonthAdapter(context: Context, private val resource: Int, items: List<UsageMonthSummary>) : ArrayAdapter<UsageMonthSummary>(context, resource, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getUsageView(position, convertView, parent)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return getUsageView(position, convertView, parent)
    }

    private fun getUsageView(position: Int, convertView: View?, parent: ViewGroup?): TextView {
        // As in TownshipAdapter, the resource layout must have a TextView root for this cast, and
        // convertView is reused when given.
        val view: TextView = (convertView ?: LayoutInflater.from(context).inflate(resource, parent, false)) as TextView

        // getItem must not return null at this position, otherwise the !! throws.
        val date = getItem(position)!!.getMonthDateTime()

        if (getItem(position)!!.isCurrentMonth()) {
            view.text = context.getString(R.string.usage_current_month)
        }
        else {
            val month = SimpleDateFormat(context.getString(R.string.format_usageHistory_time_month), Locale.getDefault()).format(Date(date.millis)).toLowerCase().capitalize()
            // The month name follows the device locale, while the year is always formatted with an
            // English locale. Both parts are lowercased and then given one leading capital.
            val year = SimpleDateFormat(context.getString(R.string.format_usageHistory_time_year), Locale("en")).format(Date(date.millis)).toLowerCase().capitalize()

            // The month is passed as the first argument of the template and the year as the
            // second.
            view.text = String.format(context.getString(R.string.format_usageHistory_time), month, year)
        }

        return view
    }
}
