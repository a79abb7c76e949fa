/*
 * Binds a horizontal row of advertisements. Each bind builds a new DelegateAdapter and attaches it
 * to advertisementList with a horizontal LinearLayoutManager and a divider, then fills it with the
 * given displayers.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.selsalix.amara.R
import com.selsalix.amara.view.SingleDecorationRecyclerView

class AdvertisementWrapperDisplayer(private val displayers: List<ItemDisplayer>) : ItemDisplayer {

    override val viewType: ViewType
        get() = ViewType.ADVERTISEMENT_WRAPPER

    override fun bind(view: View) {
        val adapter = DelegateAdapter()

        adapter.clear()

        view.findViewById<SingleDecorationRecyclerView>(R.id.advertisementList).layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
        view.findViewById<SingleDecorationRecyclerView>(R.id.advertisementList).adapter = adapter
        // Removes scroll listeners that a reused view may still carry from an earlier bind.
        view.findViewById<SingleDecorationRecyclerView>(R.id.advertisementList).clearOnScrollListeners()
        view.findViewById<SingleDecorationRecyclerView>(R.id.advertisementList).dividerDecoration = RecyclerViewDivider(view.context)

        // Items are added after the adapter is attached to the list.
        adapter.addAll(displayers)
    }
}
