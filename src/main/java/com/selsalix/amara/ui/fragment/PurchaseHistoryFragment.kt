/*
 * Shows the user's purchase history as a paged list, grouped under header rows, with
 * pull-to-refresh. onViewCreated connects the RecyclerView to the shared adapter and to one
 * endless-scroll listener, then calls pullRefresh. pullRefresh empties both and fakes a scroll so
 * that onLoadMore fetches a page. Each page from appService is flattened into rows and appended to
 * the adapter. Subscriptions go into disposable.
 */
package com.selsalix.amara.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selsalix.amara.R
import com.selsalix.amara.ui.adapter.DelegateAdapter
import com.selsalix.amara.ui.adapter.ItemDisplayer
import com.selsalix.amara.ui.adapter.NoDataDisplayer
import com.selsalix.amara.ui.adapter.PurchaseHistoryDisplayer
import com.selsalix.amara.ui.adapter.PurchaseHistoryHeaderDisplayer
import com.selsalix.amara.utilities.EndlessRecyclerOnScrollListener
import com.selsalix.amara.utilities.TrackerUtils
import com.selsalix.amara.utilities.gone
import com.selsalix.amara.utilities.withProgress
import io.reactivex.Observable
import io.reactivex.rxkotlin.addTo
import java.util.ArrayList
import java.util.Locale

class PurchaseHistoryFragment : BaseFragment() {
    /**
     * Filled by onLoadMore and emptied by pullRefresh, so both write to the same list.
     */
    val adapter = DelegateAdapter(lifecycle = lifecycle)

    override val trackerScreenName: TrackerUtils.ScreenName
        get() = TrackerUtils.ScreenName.PURCHASE_HISTORY
    override val layoutId = R.layout.fragment_purchase_history

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarItems(R.drawable.ic_up_arrow, R.string.more_purchaseHistory, useSimpleToolbar = true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.purchaseRecycler).adapter = adapter
        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.purchaseRecycler).layoutManager = layoutManager
        // This one instance is used by both swipe refresh and scrolling, so a refresh resets the
        // same paging state that scrolling advances.
        val scrollListener = getEndlessListener(layoutManager)
        requireView().findViewById<SwipeRefreshLayout>(R.id.purchaseSwipeRefresh).setOnRefreshListener { pullRefresh(scrollListener) }
        // Removes any listeners already on the RecyclerView, so only the one added below drives
        // paging.
        requireView().findViewById<RecyclerView>(R.id.purchaseRecycler).clearOnScrollListeners()
        requireView().findViewById<RecyclerView>(R.id.purchaseRecycler).addItemDecoration(DividerItemDecoration(activity!!, DividerItemDecoration.VERTICAL))
        requireView().findViewById<RecyclerView>(R.id.purchaseRecycler).addOnScrollListener(scrollListener)
        pullRefresh(scrollListener)
        val displayer = NoDataDisplayer(R.string.empty_purchaseHistory)
        displayer.bind(requireView().findViewById(R.id.purchaseHistoryNoData))
        // Starts with the list in its shown state and the no-data view hidden until a load says
        // otherwise.
        toggleNoDataWarning(false)
    }

    private fun toggleNoDataWarning(show: Boolean) {
        // The two views always get opposite flags, so only one of them is in the shown state at a
        // time.
        requireView().findViewById<RecyclerView>(R.id.purchaseRecycler).gone(show)
        requireView().findViewById<View>(R.id.purchaseHistoryNoData).gone(!show)
    }

    private fun getNextPage(page: Int): Observable<List<ItemDisplayer>> {
        // Each group adds one header row followed by one row per purchase. For example, groups of
        // 2 and 1 items give 5 rows: header, item, item, header, item.
        return appService.getPurchaseHistory(page).map { re ->
            val list = ArrayList<ItemDisplayer>()
            for (purchaseSum in re) {
                list.add(PurchaseHistoryHeaderDisplayer(purchaseSum.groupName))
                for (purchase in purchaseSum.groupItems) {
                    list.add(PurchaseHistoryDisplayer(purchase))
                }
            }
            list
        }
    }

    private fun pullRefresh(scrollListener: EndlessRecyclerOnScrollListener) {
        // Adapter rows and listener state are both reset before the fake scroll, so the reload
        // starts from an empty list.
        adapter.clear()
        scrollListener.clear()
        // A manual scroll event makes the listener load the first page
        scrollListener.onScrolled(requireView().findViewById(R.id.purchaseRecycler), 0, 0)
    }

    private fun getEndlessListener(layoutManager: LinearLayoutManager): EndlessRecyclerOnScrollListener {
        return object : EndlessRecyclerOnScrollListener(layoutManager) {
            override fun onLoadMore(current_page: Int) {
                getNextPage(current_page).withProgress(requireView().findViewById(R.id.purchaseSwipeRefresh), disposable).subscribe { re ->
                    toggleNoDataWarning(current_page == 0 && re.isEmpty())
                    adapter.addAll(re)
                }.addTo(disposable)
            }
        }
    }

    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        // The toolbar and no-data text are set again so their strings come from the new locale.
        // Rows already loaded are not refetched.
        setToolbarItems(R.drawable.ic_up_arrow, R.string.more_purchaseHistory, useSimpleToolbar = true)
        val displayer = NoDataDisplayer(R.string.empty_purchaseHistory)
        displayer.bind(requireView().findViewById(R.id.purchaseHistoryNoData))
    }
}
