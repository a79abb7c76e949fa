/*
 * Binds one plan card in list or grid form, chosen from the view model's listGrid value both in
 * viewType and again in bind. Both forms write the title, a price line and the optional icon, and
 * set a click that posts ShopPlanClickedEvent with the plan id and title. Only the list form also
 * switches between a data amount and an unlimited row.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.selsalix.amara.R
import com.selsalix.amara.ShopPlanClickedEvent
import com.selsalix.amara.model.Plan
import com.selsalix.amara.utilities.dataToStringFromGB
import com.selsalix.amara.utilities.daysToString
import com.selsalix.amara.utilities.gone
import com.selsalix.amara.utilities.loadUrl
import com.selsalix.amara.utilities.moneyToString
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.viewmodel.ShopViewModel

import org.greenrobot.eventbus.EventBus

class ShopPlanDisplayer(
        private val plan: Plan,
        var shopViewModel: ShopViewModel) : ItemDisplayer {

    var lg : Int = 0

    init {
        this.lg = shopViewModel.listGrid
    }

    // 0 selects the list card, any other value the grid card
    override val viewType: ViewType get() {
        lg = shopViewModel.listGrid
        return if (lg == 0) ViewType.SHOP_PLAN_CARD else ViewType.SHOP_PLAN_CARD_GRID
    }

    override fun bind(view: View) {

        // listGrid is re-read here so the branch below follows the current setting, from the same
        // source viewType uses.
        lg = shopViewModel.listGrid

        if (lg == 0) {
            with(view) {

                findViewById<FontAwareTextView>(R.id.planTitle).text = plan.title
                // A positive duration adds a slash and the day text after the price. For example,
                // duration 30 gives the price, then " / ", then daysToString(30). Zero or less
                // gives the price alone.
                val planPriceAndDuration = if (plan.duration > 0) {
                    "${moneyToString(plan.price, context)} / ${daysToString(plan.duration, context)}"
                } else {
                    moneyToString(plan.price, context)
                }
                findViewById<LinearLayout>(R.id.planCard).setOnClickListener {
                    EventBus.getDefault().post(ShopPlanClickedEvent(plan.id, plan.title))
                }

                findViewById<FontAwareTextView>(R.id.planPriceAndDuration).text = planPriceAndDuration
                // The two views get opposite flags. A limit of 0.0 flags the data text and not the
                // unlimited row, and any other value does the reverse. A null limit is handled the
                // same way as 0.0 below.
                plan.dataLimit?.let {
                    findViewById<LinearLayout>(R.id.planDataLimitUnlimited).gone(plan.dataLimit != 0.0)
                    findViewById<FontAwareTextView>(R.id.planDataLimit).gone(plan.dataLimit == 0.0)

                    findViewById<FontAwareTextView>(R.id.planDataLimit).text = dataToStringFromGB(
                            plan.dataLimit?.toFloat() ?: 0.0f, context)
                } ?: kotlin.run {
                    findViewById<LinearLayout>(R.id.planDataLimitUnlimited).gone(false)
                    findViewById<FontAwareTextView>(R.id.planDataLimit).gone(true)
                }

                if (plan.icon != null) {
                    view.findViewById<ImageView>(R.id.planIcon).loadUrl(plan.icon)
                }

            }
        } else {
            // The grid form sets the same title, price, click and icon but leaves the data limit
            // views untouched.
            with(view) {

                findViewById<FontAwareTextView>(R.id.planTitle).text = plan.title
                val planPriceAndDuration = if (plan.duration > 0) {
                    "${moneyToString(plan.price, context)} / ${daysToString(plan.duration, context)}"
                } else {
                    moneyToString(plan.price, context)
                }
                findViewById<LinearLayout>(R.id.planCard).setOnClickListener {
                    EventBus.getDefault().post(ShopPlanClickedEvent(plan.id, plan.title))
                }

                findViewById<FontAwareTextView>(R.id.planPriceAndDuration).text = planPriceAndDuration
                if (plan.icon != null) {
                    view.findViewById<ImageView>(R.id.planIcon).loadUrl(plan.icon)
                }

            }
        }
    }
}
