package com.selsalix.amara.utilities

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Custom class for paging
 *
 * @param mLinearLayoutManager layoutManager only to be passed
 */
abstract class EndlessRecyclerOnScrollListener(private val mLinearLayoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {
    private var previousTotal = 0 // The total number of items in the dataset after the last load
    private var loading = false // True if we are still waiting for the last set of data to load.
    private val visibleThreshold = 5 // The minimum amount of items to have below your current scroll position before loading more.
    private var firstVisibleItem: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0

    private var current_page = 0

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        visibleItemCount = recyclerView.childCount
        totalItemCount = mLinearLayoutManager.itemCount
        firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition()

        // While a load is pending, wait until the item count grows past the count saved at the
        // last load, then take the new total as the baseline.
        if (loading) {
            if (totalItemCount > previousTotal) {
                loading = false
                previousTotal = totalItemCount
            }
        }
        // Loads when at most visibleThreshold items lie below the visible window. Example: 40
        // items, 10 visible, first visible 25 gives 30 <= 30, so it loads.
        if (!loading && totalItemCount - visibleItemCount <= firstVisibleItem + visibleThreshold) {
            // End has been reached

            onLoadMore(current_page)

            // The first onLoadMore gets page 0, and the page number goes up after each request.
            current_page++

            loading = true
        }
    }

    /**
     * Resets paging to page 0 so a replaced list can trigger a load on the next scroll.
     */
    fun clear() {
        loading = false
        current_page = 0
        previousTotal = 0
        totalItemCount = 0
        visibleItemCount = 0
        firstVisibleItem = 0
    }

    abstract fun onLoadMore(current_page: Int)
}
