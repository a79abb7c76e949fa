/*
 * Summarizes one month's usage amount and uses Joda-Time to tell whether it is the current month.
 */
package com.selsalix.amara.model

import org.joda.time.DateTime

open class UsageMonthSummary(val id: Long, val amount: Float, val month: Int, val day: Int, val year: Int) {
    fun getMonthDateTime(): DateTime {
        // Time of day comes from now; a day past the month's end, such as 31 with month 4, throws.
        return DateTime.now().withYear(year).withMonthOfYear(month).withDayOfMonth(day)
    }

    fun isCurrentMonth(): Boolean {
        val thisMonth = DateTime.now()
        val usageMonth = getMonthDateTime()
        // Only month and year are compared, so any day in the same calendar month counts.
        return thisMonth.monthOfYear() == usageMonth.monthOfYear() && thisMonth.year() == usageMonth.year()
    }
}
