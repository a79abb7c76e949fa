/*
 * Adds maxDl, maxUl, daily values, an optional breakdown and start and end values to a month
 * summary.
 */
package com.selsalix.amara.model

class UsageMonth(id: Long, amount: Float, month: Int, day: Int, year: Int, val maxDl: Long, val maxUl: Long, val values: List<ValuesItem>, val breakdown: List<BreakdownItem>?, val start: Long, val end: Long): UsageMonthSummary(id, amount, month, day, year)
