/*
 * Shows a list/grid toggle whose two icons mark the active mode. bind reads the current mode from
 * ShopViewModel.listGrid, then wires each icon to its callback and to a swap of the checked and
 * unchecked drawables.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import android.widget.ImageView
import com.selsalix.amara.R
import com.selsalix.amara.viewmodel.ShopViewModel

class TabsListGridDisplayer(private val onListClick: () -> Unit,
                            private val onGridClick:() -> Unit,
                            private val shopViewModel: ShopViewModel) : ItemDisplayer {

    override val viewType: ViewType
        get() = ViewType.SHOP_TABS_LISTGRID

    override fun bind(view: View) {


        // A listGrid of 0 marks list as checked, and any other value marks grid.
        if(shopViewModel.listGrid == 0){
            view.findViewById<ImageView>(R.id.list).setImageDrawable(view.context.resources.getDrawable(R.drawable.ic_check_list))
            view.findViewById<ImageView>(R.id.grid).setImageDrawable(view.context.resources.getDrawable(R.drawable.ic_uncheck_grid))
        } else {
            view.findViewById<ImageView>(R.id.grid).setImageDrawable(view.context.resources.getDrawable(R.drawable.ic_check_grid))
            view.findViewById<ImageView>(R.id.list).setImageDrawable(view.context.resources.getDrawable(R.drawable.ic_uncheck_list))
        }

        view.findViewById<ImageView>(R.id.list).setOnClickListener {
            // The callback runs before the icons swap. The swap does not read listGrid again, so
            // the icons show the tapped mode whatever the callback does.
            onListClick()
            view.findViewById<ImageView>(R.id.list).setImageDrawable(view.context.resources.getDrawable(R.drawable.ic_check_list))
            view.findViewById<ImageView>(R.id.grid).setImageDrawable(view.context.resources.getDrawable(R.drawable.ic_uncheck_grid))
        }

        view.findViewById<ImageView>(R.id.grid).setOnClickListener {
            onGridClick()
            view.findViewById<ImageView>(R.id.grid).setImageDrawable(view.context.resources.getDrawable(R.drawable.ic_check_grid))
            view.findViewById<ImageView>(R.id.list).setImageDrawable(view.context.resources.getDrawable(R.drawable.ic_uncheck_list))
        }

    }

}
