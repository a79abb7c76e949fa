/*
 * Hosts a horizontal RecyclerView inside one outer row and fills it with the child displayers, so
 * the nested cards scroll sideways inside a vertical list.
 */
package com.selsalix.amara.ui.adapter

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selsalix.amara.R
import com.selsalix.amara.view.SingleDecorationRecyclerView

class OnlyYouOffersWrapperDisplayer(val displayers: List<ItemDisplayer>) : ItemDisplayer {

    override val viewType: ViewType get() = ViewType.ONLY_YOU_OFFER_WRAPPER

    override fun bind(view: View) {

        // A new adapter on each bind means a recycled row never keeps the previous wrapper's
        // cards.
        val adapter = DelegateAdapter()
        adapter.clear()
        view.findViewById<SingleDecorationRecyclerView>(R.id.onlyyouofferlist).layoutManager =
                LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
        view.findViewById<SingleDecorationRecyclerView>(R.id.onlyyouofferlist).adapter = adapter
        // This drops scroll listeners left over from earlier binds of the same recycled view.
        view.findViewById<SingleDecorationRecyclerView>(R.id.onlyyouofferlist).clearOnScrollListeners()
        view.findViewById<SingleDecorationRecyclerView>(R.id.onlyyouofferlist).dividerDecoration = RecyclerViewDivider(view.context)
        // The items are added after the adapter is attached, so the list shows them as soon as
        // they arrive.
        adapter.addAll(displayers)
    }

}
