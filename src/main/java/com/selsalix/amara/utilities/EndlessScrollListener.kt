package com.selsalix.amara.utilities

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Makes scrolling Easy inside the recycler views
 * @param layoutManager pass layoutManager to Override the Logic in that layoutManager
 */
abstract class EndlessScrollListener(private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {

    /**
     * Keeps track of the page contents are Loading
     */
    private var loading = false
    /**
     * Keeps Track of the loading Page
     */
    private var mCurrentPage = 0
    /**
     * Keeps Track of totalItem Count
     */
    internal var totalItemCount: Int = 0
    /**
     * keeps Track of first visible item
     */
    internal var firstVisibleItem: Int = 0
    /**
     * keeps Track of totalVisibleItemCount count
     */
    internal var visibleItemCount: Int = 0

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        //check if anything has changed
        val scrollChecker = visibleItemCount == recyclerView.childCount
                && totalItemCount == layoutManager.itemCount
                && firstVisibleItem == layoutManager.findFirstVisibleItemPosition()
        // Callbacks with the same child count, item count and first position as the last one
        // return early, so that state cannot request another page.
        if (scrollChecker) return
        // A grown item count means the requested page has arrived.
        if (loading && layoutManager.itemCount > totalItemCount) loading = false
        visibleItemCount = recyclerView.childCount
        totalItemCount = layoutManager.itemCount
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition()

        // Loads once the visible window reaches within one item of the end. Example: 20 items,
        // first visible 12, 7 visible gives 12 + 7 + 2 = 21 > 20, so it loads.
        if (!loading && firstVisibleItem + visibleItemCount + 2 > totalItemCount) {
            // The pre-increment means the first request is page 1, not page 0.
            loading = true
            this.onLoadMore(++mCurrentPage)
        }
    }

    /**
     * Function Invoked to Start Loading More data As It Detcts Scroll is about to complete the bottom or view on the screen
     * @param nextPage Page to be Loaded into the view
     */
    abstract fun onLoadMore(nextPage: Int)
}
