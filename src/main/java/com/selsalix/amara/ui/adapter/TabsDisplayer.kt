/*
 * Binds a two-tab selector and remembers the chosen tab in firstTabSelected, so a rebound view
 * shows the same tab again. bind keeps the RoundTabLayout in tabs, restores the selection, then
 * attaches a listener that updates the flag and runs the matching callback.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import com.selsalix.amara.R
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.view.RoundTabLayout

class TabsDisplayer(val firstString: Int, val secondString: Int,
                    private val onFirstTabClicked: () -> Unit,
                    private val onSecondTabClicked: () -> Unit) : ItemDisplayer {

    override val viewType: ViewType
        get() = ViewType.SHOP_TABS

    var firstTabSelected = true

    fun isFirstTabSelected() = firstTabSelected

    /**
     * Holds the layout from the latest bind. selectTab does nothing until bind has set it.
     */
    var tabs: RoundTabLayout? = null

    fun selectTab(){
        tabs?.setSelected(0)
    }

    override fun bind(view: View) {
        tabs = view.findViewById<RoundTabLayout>(R.id.shopTabs)
        // The listener is removed while the stored selection is restored, so any callback
        // setSelected raises does not reach the click lambdas or change firstTabSelected.
        tabs!!.listener = null
        tabs!!.setSelected(if(!firstTabSelected) 1 else 0)
        tabs!!.listener = getListener()

        view.findViewById<FontAwareTextView>(R.id.firstTab).text = view.resources.getString(firstString)
        view.findViewById<FontAwareTextView>(R.id.secondTab).text = view.resources.getString(secondString)
    }

    private fun getListener() = object : RoundTabLayout.TabSelectListener {
        override fun onTabReselected(position: Int) {}
        override fun onTabDeselected(position: Int) {}
        override fun onTabSelected(position: Int) {
            if(position == 0 ){
                firstTabSelected = true
                onFirstTabClicked()
            } else {
                firstTabSelected = false
                onSecondTabClicked()
            }
        }
    }

}
