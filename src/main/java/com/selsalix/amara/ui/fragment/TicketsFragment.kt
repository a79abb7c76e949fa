/*
 * Lists the user's support tickets from appService.getTickets() in a pull-to-refresh RecyclerView,
 * and swaps in a no-data view when the list is empty. onViewCreated wires the adapter, loads once
 * and reloads on each swipe. Every successful load clears the adapter and refills it, one
 * SupportTicketDisplayer per ticket.
 */
package com.selsalix.amara.ui.fragment

import android.os.Bundle
import android.view.View

import com.selsalix.amara.R
import com.selsalix.amara.model.Ticket
import com.selsalix.amara.ui.adapter.DelegateAdapter
import com.selsalix.amara.ui.adapter.NoDataDisplayer
import com.selsalix.amara.ui.adapter.SupportTicketDisplayer
import com.selsalix.amara.utilities.gone
import com.selsalix.amara.utilities.withProgress
import com.selsalix.amara.view.setCustomGridLayout

import io.reactivex.rxkotlin.addTo

import kotlinx.android.synthetic.main.fragment_support_ticket.*

import java.util.Locale

class TicketsFragment : BaseFragment() {
    override val layoutId: Int
        get() = R.layout.fragment_support_ticket
    /**
     * Holds one row per ticket from the latest load and is cleared before each refill.
     */
    val adapter =
        DelegateAdapter(lifecycle = lifecycle)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarItems(
            R.drawable.ic_up_arrow, R.string.support_tickets
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ticketsRecyclerView.adapter = adapter
        ticketsRecyclerView.setCustomGridLayout(adapter, 5)
        pullRefresh()
        ticketsSwipeRefresh.setOnRefreshListener {
            pullRefresh()
        }
        // The no-data view starts hidden so that it does not flash before the first load
        // completes.
        NoDataDisplayer(R.string.empty_tickets).bind(ticketsNoData)
        toggleNoDataWarning(false)
    }

    private fun pullRefresh() {
        // withProgress ties the load to the swipe-refresh indicator; on error the list and the
        // no-data view keep their previous state.
        appService.getTickets().withProgress(ticketsSwipeRefresh, disposable)
            .subscribe({
                setupTickets(it)
                toggleNoDataWarning(it.isEmpty())
            }, Throwable::printStackTrace)
            .addTo(disposable)
    }

    /**
     * The list and the no-data view are always switched opposite to each other, so exactly one of
     * them is visible.
     */
    private fun toggleNoDataWarning(show: Boolean) {
        ticketsRecyclerView.gone(show)
        ticketsNoData.gone(!show)
    }

    private fun setupTickets(listOfTickets: List<Ticket>) {
        adapter.clear()
        listOfTickets.forEach { ticket ->
            with(ticket) {
                adapter.add(SupportTicketDisplayer(ticket))
            }
        }
    }

    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        // Reloads the tickets and rebinds the empty message so both use the new locale.
        pullRefresh()
        NoDataDisplayer(R.string.empty_tickets).bind(ticketsNoData)
    }
}
