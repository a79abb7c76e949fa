/*
 * Shows usage history in a recycler, either as month rows or, once a SIM is picked in the spinner,
 * as that SIM's history, and swaps in a no-data view for empty results. Both list loaders share
 * one adapter and the listRequest counter: each call takes a new number, and a response writes
 * only if its number is still the latest. Opening the view starts both the month load and the SIM
 * list load. The spinner is shown only when there are at least two SIMs, and each selection
 * reloads the list for that SIM. Pull-to-refresh repeats whichever view is current, and a language
 * change reloads the months.
 */
package com.selsalix.amara.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selsalix.amara.R
import com.selsalix.amara.ui.adapter.DelegateAdapter
import com.selsalix.amara.ui.adapter.NewUsageHistoryDisplayer
import com.selsalix.amara.ui.adapter.NoDataDisplayer
import com.selsalix.amara.ui.adapter.UsageSimAdapter
import com.selsalix.amara.utilities.TrackerUtils
import com.selsalix.amara.utilities.gone
import com.selsalix.amara.utilities.withProgress
import com.selsalix.amara.view.FontAwareTextView
import java.util.Locale

class NewUsageHistoryFragment : BaseFragment() {

    override val trackerScreenName = TrackerUtils.ScreenName.USAGE_HISTORY
    override val layoutId: Int = R.layout.fragment_usage_history_new

    /**
     * Shared by the month list and the per-SIM list; each successful non-empty response clears it
     * and refills it.
     */
    val adapter = DelegateAdapter(lifecycle = lifecycle)

    // Counts list requests; only the latest one may write to the adapter.
    private var listRequest = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarItems(R.drawable.ic_up_arrow, R.string.more_usageHistory, true)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.usageMonthsRecycler).adapter = adapter
        getMonths()
        val swipeToRefresh = requireView().findViewById<SwipeRefreshLayout>(R.id.usageSwipeRefresh)
        swipeToRefresh.setOnRefreshListener {
            // A shown spinner means its selected SIM's history is on screen.
            val simSpinner = requireView().findViewById<Spinner>(R.id.usage_Sim_Spinner)
            val sim = simSpinner.selectedItem as? String
            // If the SIM list has not arrived yet, or the spinner was hidden because only one SIM
            // exists, refresh falls back to the month list.
            if (simSpinner.visibility == View.VISIBLE && sim != null) getUsageHistoryBySims(sim) else getMonths()
        }
        toggleNoDataWarning(false)

        // This overrides the container state set just above, so both the container and the no-data
        // view have gone(true) until a response toggles one of them.
        requireView().findViewById<LinearLayout>(R.id.usageHistoryContainer).gone(true)
        NoDataDisplayer(R.string.empty_usageHistory).bind(requireView().findViewById(R.id.usageHistoryNoData))
        getSims()
    }

    private fun getMonths() {
        // Example: getMonths takes number 1, and a SIM selection then takes 2 before the months
        // arrive; the months response sees 1 != 2 and is dropped.
        val request = ++listRequest
        appService.getMonths()
                .withProgress(requireView().findViewById(R.id.usageSwipeRefresh), disposable)
                .subscribe(
                        { list ->
                            if (request != listRequest) return@subscribe
                            // An empty list hides the container but leaves the old rows in the
                            // adapter; errors are only printed, so the screen stays as it was.
                            if (list.isEmpty()) {
                                toggleNoDataWarning(true)
                            } else {
                                toggleNoDataWarning(false)
                                adapter.clear()
                                adapter.addAll(list.map { NewUsageHistoryDisplayer(it) })
                            }
                        },
                        Throwable::printStackTrace)
    }

    private fun getUsageHistoryBySims(sim: String) {
        val request = ++listRequest
        appService.getUsageHistorybySims(sim)
                .withProgress(requireView().findViewById(R.id.usageSwipeRefresh), disposable)
                .subscribe(
                        { list ->
                            if (request != listRequest) return@subscribe
                            // Same handling as getMonths, differing only in the endpoint, which
                            // takes the selected SIM string.
                            if (list.isEmpty()) {
                                toggleNoDataWarning(true)
                            } else {
                                toggleNoDataWarning(false)
                                adapter.clear()
                                adapter.addAll(list.map { NewUsageHistoryDisplayer(it) })
                            }
                        },
                        Throwable::printStackTrace)
    }

    /**
     * The two views always receive opposite flags: true passes gone(true) to the list container
     * and gone(false) to the no-data view, and false reverses both.
     */
    private fun toggleNoDataWarning(show: Boolean) {
        requireView().findViewById<LinearLayout>(R.id.usageHistoryContainer).gone(show)
        requireView().findViewById<View>(R.id.usageHistoryNoData).gone(!show)
    }

    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        setToolbarItems(R.drawable.ic_up_arrow, R.string.more_usageHistory, true)
        // Months are reloaded even if a SIM is selected, and the new request number makes any
        // pending SIM response get dropped, while the spinner keeps its selection.
        getMonths()
        requireView().findViewById<FontAwareTextView>(R.id.usageLastDays).text = getString(R.string.usage_lastDays)
        NoDataDisplayer(R.string.empty_usageHistory).bind(requireView().findViewById(R.id.usageHistoryNoData))

    }


    private fun getSims() {
        appService.getSims()
                .withProgress(requireView().findViewById(R.id.usageSwipeRefresh), disposable)
                .subscribe(
                        { sims ->
                            if (sims == null) {
                                toggleNoDataWarning(true)
                            } else {
                                // The original SIM is listed first, followed by the child SIMs
                                val items = sims.child_sims
                                items.add(0, sims.orignal_sim)
                                // With no child SIMs the list holds only the original SIM (size
                                // 1), and the spinner and its frame are hidden; one child SIM
                                // gives size 2 and shows them.
                                if (items.size < 2) {
                                    requireView().findViewById<Spinner>(R.id.usage_Sim_Spinner).gone(true)
                                    requireView().findViewById<FrameLayout>(R.id.usage_Sim_SpinnerFrame).gone(true)
                                } else {
                                    requireView().findViewById<Spinner>(R.id.usage_Sim_Spinner).gone(false)
                                    requireView().findViewById<FrameLayout>(R.id.usage_Sim_SpinnerFrame).gone(false)
                                }

                                // The adapter and listener are set even when the spinner is
                                // hidden, though refresh ignores the selection while it is hidden.
                                setupSpinner(items)

                            }
                        },
                        Throwable::printStackTrace)

    }

    private fun setupSpinner(items: MutableList<String>) {

        // This local adapter shadows the fragment's list adapter field and only feeds the spinner.
        val adapter = UsageSimAdapter(requireContext(), R.layout.item_usage_spinner, items)
        adapter.setDropDownViewResource(R.layout.item_usage_spinner)
        requireView().findViewById<Spinner>(R.id.usage_Sim_Spinner).adapter = adapter

        requireView().findViewById<Spinner>(R.id.usage_Sim_Spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // position indexes items, the same list given to the spinner adapter, so the SIM
            // string matches the chosen row.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The results replace the month rows in the shared adapter; only the most recently
                // started request may write to it.
                getUsageHistoryBySims(items[position])
            }

            // Nothing is reloaded when the selection clears, so the current rows stay.
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }
}
