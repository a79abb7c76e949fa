/*
 * Shows a user's monthly data usage: it loads month summaries, fills a spinner with all of them
 * and a list with the rest, and draws a daily usage chart for the chosen month. Control runs from
 * getMonths to setupSpinner and the list adapter, then from spinner selection through fetchMonth
 * and setItems to setChart. The spinner's adapter is the shared state: selectedMonth and
 * hasCurrentMonth both read it, so it must be set before either is used. List positions map to
 * spinner positions with a shift of one when the current month is present.
 */
package com.selsalix.amara.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.selsalix.amara.R
import com.selsalix.amara.model.UsageMonth
import com.selsalix.amara.model.UsageMonthSummary
import com.selsalix.amara.ui.adapter.DelegateAdapter
import com.selsalix.amara.ui.adapter.NoDataDisplayer
import com.selsalix.amara.ui.adapter.UsageHistoryDisplayer
import com.selsalix.amara.ui.adapter.UsageMonthAdapter
import com.selsalix.amara.utilities.dataToStringFromGB
import com.selsalix.amara.utilities.dateToString
import com.selsalix.amara.utilities.seconds
import com.selsalix.amara.utilities.gone
import com.selsalix.amara.utilities.steps
import com.selsalix.amara.utilities.withProgress
import com.selsalix.amara.utilities.TrackerUtils
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_usage_history.*
import lecho.lib.hellocharts.model.Axis
import lecho.lib.hellocharts.model.Line
import lecho.lib.hellocharts.model.LineChartData
import lecho.lib.hellocharts.model.PointValue
import lecho.lib.hellocharts.model.ValueShape
import lecho.lib.hellocharts.model.setHasGradientToTransparent
import lecho.lib.hellocharts.model.Viewport

/**
 * Deprecated screen whose chart area stays hidden until a month's daily usage arrives.
 */
@Deprecated("don't use this please", ReplaceWith("NewUsageHistoryFragment.kt", "com.selsalix.amara.ui.fragment.NewUsageHistoryFragment"))
class UsageHistoryFragment : BaseFragment() {

    /**
     * Passed to steps when building Y axis tick values for data that is not flat.
     */
    private val STEPS_Y = 5
    override val trackerScreenName = TrackerUtils.ScreenName.USAGE_HISTORY
    override val layoutId = R.layout.fragment_usage_history


    /**
     * Holds one row per month other than the current one; row indices feed onSummaryClick.
     */
    val adapter = DelegateAdapter(lifecycle = this.lifecycle)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarItems(R.drawable.ic_up_arrow, R.string.more_usageHistory, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showItems(false)
        usageMonthsRecycler.addItemDecoration(DividerItemDecoration(activity!!, RecyclerView.VERTICAL))
        usageMonthsRecycler.adapter = adapter
        getMonths()

        // With a month selected only its daily usage is refetched; before months load the spinner
        // has no selection, so the month list is reloaded instead.
        usageSwipeRefresh.setOnRefreshListener {
            val monthToRefetch = selectedMonth
            if (monthToRefetch != null)
                fetchMonth(monthToRefetch)
            else
                getMonths()
        }
        // Shows the container and hides the no-data view up front; getMonths may flip this once
        // its result arrives.
        toggleNoDataWarning(false)
        NoDataDisplayer(R.string.empty_usageHistory)
            .bind(usageHistoryNoData)
    }


    /**
     * An empty result shows the no-data view. Errors are only printed, so the screen keeps its
     * previous state.
     */
    private fun getMonths() {
        appService
            .getMonths()
            .withProgress(usageSwipeRefresh, disposable)
            .subscribe({
                if (it.isNotEmpty()) {
                    toggleNoDataWarning(false)
                    setupSpinner(it)
                    adapter.clear()
                    // hasCurrentMonth reads the spinner adapter set just above, so setupSpinner
                    // must run first. With summaries [current, Feb, Jan] the list gets [Feb, Jan]
                    // at indices 0 and 1.
                    val otherMonths = if (hasCurrentMonth()) it.subList(1, it.size) else it
                    adapter.addAll(otherMonths.mapIndexed { index, it ->
                        UsageHistoryDisplayer(it, index, ::onSummaryClick)
                    })
                } else {
                    toggleNoDataWarning(true)
                }
            }, Throwable::printStackTrace)
    }

    /**
     * The spinner receives every summary, including the current month, unlike the list.
     */
    private fun setupSpinner(it: List<UsageMonthSummary>) {
        usageSpinner.adapter =
            UsageMonthAdapter(context!!, R.layout.item_usage_spinner, it).apply {
                setDropDownViewResource(R.layout.item_usage_spinner)
            }
        usageSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Reads selectedMonth rather than position, so it fetches whatever summary the spinner
            // now reports.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedMonth?.let { fetchMonth(it) }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        usageSpinner.gone(false)
    }

    /**
     * Converts a list index to a spinner position. With the current month in the spinner at 0,
     * list index 1 (Jan) selects spinner position 2.
     */
    private fun onSummaryClick(position: Int) {
        if (hasCurrentMonth()) {
            usageSpinner.setSelection(position + 1)
        } else {
            usageSpinner.setSelection(position)
        }
    }

    /**
     * Linear scan of the spinner's adapter; it needs setupSpinner to have run so the adapter
     * exists.
     */
    private fun hasCurrentMonth(): Boolean {
        for (i in 0 until usageSpinner.adapter.count) {
            val monthAtPosition = usageSpinner.adapter.getItem(i) as UsageMonthSummary
            if (monthAtPosition.isCurrentMonth()) {
                return true
            }
        }
        return false
    }

    /**
     * The result is dropped when the fragment has no context, so a detached fragment never touches
     * its views.
     */
    private fun fetchMonth(summary: UsageMonthSummary) {
        appService.getMonthUsage(summary.year, summary.month)
            .withProgress(usageSwipeRefresh, disposable)
            .subscribe({
                context?.let { context ->
                    setItems(context, it, summary)
                }
            }, Throwable::printStackTrace)
    }

    /**
     * The total comes from the summary's amount, not from summing the daily points.
     */
    private fun setItems(context: Context, month: UsageMonth, summary: UsageMonthSummary) {
        showItems(true)
        usageTotal.text = dataToStringFromGB(summary.amount, context)
        setChart(month, summary)
    }


    private fun showItems(show: Boolean) {
        usageChart.gone(!show)
        usageSpinner.gone(!show)
        usageDivider.gone(!show)
        usageSecondDivider.gone(!show)
        usageOtherMonthsLabel.gone(!show)

    }

    /**
     * The container and the no-data view are always set to opposite visibility.
     */
    private fun toggleNoDataWarning(no: Boolean) {
        usageHistoryContainer.gone(no)
        usageHistoryNoData.gone(!no)
    }

    private fun setChart(usage: UsageMonth, summary: UsageMonthSummary) {
        context?.let { context ->
            usageChart.run {
                // Automatic viewport calculation is off because a viewport is computed below;
                // points are plotted with day as x and amount as y.
                isViewportCalculationEnabled = false
                isZoomEnabled = false
                val data = usage.values.map { point -> PointValue(point.day.toFloat(), point.amount) }

                val line = Line(data)
                    .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                    .setShape(ValueShape.CIRCLE)
                    .setCubic(true)
                    .setFilled(true)
                    .setHasGradientToTransparent(true)
                    .setHasPoints(false)

                val lines = arrayListOf(line)
                val chartData = LineChartData().apply {
                    setLines(lines)
                    setValueLabelBackgroundAuto(true)
                }
                // Number of days in the selected month, for example 30 for a 30-day month; it
                // places the right end of the X axis.
                val lastDay = summary.getMonthDateTime().dayOfMonth().maximumValue
                val monthStart = dateToString(context.getString(R.string.format_usageHistory_time_chart), summary.getMonthDateTime().dayOfMonth().withMinimumValue().millis.seconds)
                val monthEnd = dateToString(context.getString(R.string.format_usageHistory_time_chart), summary.getMonthDateTime().dayOfMonth().withMaximumValue().millis.seconds)
                // Only two X labels are drawn: the first day at x=1 and the last day at x=lastDay.
                val xAxis = Axis.generateAxisFromCollection(listOf(1f, lastDay.toFloat()), listOf(monthStart, monthEnd))
                xAxis.textColor = ContextCompat.getColor(context, R.color.usageChartText)

                chartData.axisXBottom = xAxis

                // Empty data yields 0 for both bounds, which sends it to the flat branch.
                val minY = data.minByOrNull(PointValue::getY)?.y ?: 0f
                val maxY = data.maxByOrNull(PointValue::getY)?.y ?: 0f
                // Flat data has no range to step through, so fixed steps around the value are used
                val values = if (minY != maxY) {
                    (minY.toDouble()..maxY.toDouble()).steps(STEPS_Y)
                } else {
                    // Zero data gets ticks 0, 0.5, 1, 1.5, 2. A flat value of 2 gets ticks 0, 2,
                    // 4, 6, 8.
                    if (maxY == 0f) listOf(0.0, 1 * 0.5, 1 * 1.0, 1 * 1.5, 1 * 2.0)
                    else listOf(maxY - (maxY * 1.0), maxY + (maxY * 0.0), maxY + (maxY * 1.0), maxY + (maxY * 2.0), maxY + (maxY * 3.0))
                }

                // Tick labels are formatted as data amounts with the same helper as the total.
                val yAxis = Axis.generateAxisFromCollection(
                    values.map { it.toFloat() },
                    values.map { dataToStringFromGB(it.toFloat(), context) })
                yAxis.setHasLines(true)
                yAxis.textColor = ContextCompat.getColor(context, R.color.usageChartText)
                chartData.axisYLeft = yAxis


                // Uses the gap between the first two ticks as one step; the flat branches always
                // give five ticks.
                val stepEstimate = values[1] - values.first()
                val top = values.maxOrNull()!! + stepEstimate
                val bottom = values.minOrNull()!! - stepEstimate / 3f
                // For ticks 0..8 with step 2: top = 10, bottom = 0 - 2/3, about -0.67, and x runs
                // from 0 to lastDay + 1.
                val maxViewPort = Viewport(0f, top.toFloat(), lastDay.toFloat() + 1f, bottom.toFloat())
                // Negative insets widen the viewport by 2 days on each side and by a tenth of a
                // step vertically, so top becomes 10.2 in the example.
                maxViewPort.inset(
                    -2f, -stepEstimate.toFloat() / 10f
                )


                // Maximum and current viewports are set to the same rectangle, so the whole range
                // shows with nowhere to pan.
                lineChartData = chartData
                maximumViewport = maxViewPort
                currentViewport = maxViewPort
            }
        }
    }

    /**
     * Null when the spinner has no adapter or no selected item.
     */
    private val selectedMonth: UsageMonthSummary?
        get() = usageSpinner.selectedItem as UsageMonthSummary?

    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        setToolbarItems(R.drawable.ic_up_arrow, R.string.more_usageHistory, true)
        // Reloading the months rebuilds the spinner and list, so their text follows the new
        // locale; the static label and no-data text are reset by hand.
        getMonths()
        usageOtherMonthsLabel.text = getString(R.string.usage_otherMonths)
        NoDataDisplayer(R.string.empty_usageHistory)
            .bind(usageHistoryNoData)

    }

}
