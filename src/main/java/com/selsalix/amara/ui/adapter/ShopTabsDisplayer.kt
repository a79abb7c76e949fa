/*
 * Wires the shop's round tab bar on each bind with a new listener that turns tab selection into
 * EventBus events. The first tab posts ShopPlansTabSelectionEvent, and every other position posts
 * ShopDevicesTabSelectionEvent.
 */
package com.selsalix.amara.ui.adapter

import android.view.View

import com.selsalix.amara.R
import com.selsalix.amara.ShopDevicesTabSelectionEvent
import com.selsalix.amara.ShopPlansTabSelectionEvent
import com.selsalix.amara.view.RoundTabLayout

import org.greenrobot.eventbus.EventBus

class ShopTabsDisplayer : ItemDisplayer {

    override val viewType get() = ViewType.SHOP_TABS

    override fun bind(view: View) {
        view.findViewById<RoundTabLayout>(R.id.shopTabs).listener = getListener()
    }

    private fun getListener(): RoundTabLayout.TabSelectListener {
        return object : RoundTabLayout.TabSelectListener {
            /**
             * Deselect and reselect post nothing, so tapping the tab that is already chosen sends
             * no event from this listener.
             */
            override fun onTabDeselected(position: Int) {
            }

            override fun onTabSelected(position: Int) {
                if (position == 0) {
                    EventBus.getDefault()
                        .post(ShopPlansTabSelectionEvent())
                } else {
                    EventBus.getDefault()
                        .post(ShopDevicesTabSelectionEvent())
                }
            }

            override fun onTabReselected(position: Int) {
            }
        }
    }
}
