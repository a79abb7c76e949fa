/*
 * Builds a RecyclerView grid where each item's share of a row comes from its columnWidth. The
 * extension creates a GridLayoutManager with a span count that every width divides, and the lookup
 * converts each item's width into spans.
 */
package com.selsalix.amara.view

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selsalix.amara.ui.adapter.DelegateAdapter
import com.selsalix.amara.ui.adapter.ItemDisplayer

private class GridSpanLookup(val adapter: DelegateAdapter, var totalColumns: Int) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        // The position indexes the adapter's ItemDisplayer items. With 24 spans, a width of 3
        // takes 8 spans, so three such items fill a row.
        return totalColumns / (adapter.filterIsInstance<ItemDisplayer>())[position].columnWidth()
    }
}

fun RecyclerView.setCustomGridLayout(adapter: DelegateAdapter, maximumColumns: Int) {
    // Product of 2..maximumColumns, so every supported column width divides the span count
    val spans = (2..maximumColumns).fold(1) { acc, i -> acc * i }
    val manager = GridLayoutManager(
        context,
        spans
    )
    manager.spanSizeLookup = GridSpanLookup(adapter, spans)
    layoutManager = manager
}
