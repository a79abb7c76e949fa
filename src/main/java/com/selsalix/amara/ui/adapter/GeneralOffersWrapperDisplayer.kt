/*
 * Binds a row that hosts its own horizontal list. Each bind builds a new DelegateAdapter, attaches
 * it with a horizontal LinearLayoutManager and a RecyclerViewDivider, then fills it with the given
 * displayers.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.selsalix.amara.R
import com.selsalix.amara.view.SingleDecorationRecyclerView

class GeneralOffersWrapperDisplayer(val displayers : List<ItemDisplayer>) : ItemDisplayer {

    override val viewType: ViewType get() = ViewType.GENERAL_OFFER_WRAPPER

    override fun bind(view: View) {

        val recyclerViewAdapter = DelegateAdapter()
        recyclerViewAdapter.clear()
        view.findViewById<SingleDecorationRecyclerView>(R.id.generalofferlist).layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
        view.findViewById<SingleDecorationRecyclerView>(R.id.generalofferlist).adapter = recyclerViewAdapter
        // Removes scroll listeners left on a recycled list before it shows the new items.
        view.findViewById<SingleDecorationRecyclerView>(R.id.generalofferlist).clearOnScrollListeners()
        view.findViewById<SingleDecorationRecyclerView>(R.id.generalofferlist).dividerDecoration = RecyclerViewDivider(view.context)
        recyclerViewAdapter.addAll(displayers)
    }
}
