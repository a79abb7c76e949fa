/*
 * Shows a nested RecyclerView of child displayers, laid out vertically or horizontally according
 * to ShopViewModel.listGrid.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selsalix.amara.R
import com.selsalix.amara.view.SingleDecorationRecyclerView
import com.selsalix.amara.viewmodel.ShopViewModel

class ShopCardWrapperDisplayer(
    val displayers: List<ItemDisplayer>,
    var shopViewModel: ShopViewModel
) : ItemDisplayer {
    /**
     * Cached copy of listGrid that viewType reads, so viewType reflects the value from
     * construction or from the last bind.
     */
    var lg: Int = shopViewModel.listGrid

    /**
     * 0 selects the list wrapper type, and any other value selects the grid wrapper.
     */
    override val viewType get() =
        if (lg == 0) ViewType.SHOP_CARD_LIST_WRAPPER else ViewType.SHOP_CARD_GRID_WRAPPER

    override fun bind(view: View) {
        // A fresh adapter is made on every bind and filled with all displayers at the end.
        val adapter = DelegateAdapter()
        adapter.clear()
        lg = shopViewModel.listGrid

        // A listGrid of 0 stacks cards vertically, and any other value lays them out in one
        // horizontally scrolling row.
        if(lg == 0)
            view.findViewById<SingleDecorationRecyclerView>(R.id.cardList).setLayoutManager(LinearLayoutManager(view.context))
        else
            view.findViewById<SingleDecorationRecyclerView>(R.id.cardList).setLayoutManager(
                LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
            )
        view.findViewById<SingleDecorationRecyclerView>(R.id.cardList).adapter = adapter

        view.findViewById<SingleDecorationRecyclerView>(R.id.cardList).clearOnScrollListeners()

        view.findViewById<SingleDecorationRecyclerView>(R.id.cardList).dividerDecoration = RecyclerViewDivider(view.context)

        adapter.addAll(displayers)
    }


}
