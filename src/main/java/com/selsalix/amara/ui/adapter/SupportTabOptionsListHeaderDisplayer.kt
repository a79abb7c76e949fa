/*
 * Binds the header that expands or collapses the other support options. The open state is kept in
 * the arrow view's tag, not in this class. Each bind resets it to collapsed with a down arrow.
 * Each tap flips the arrow and the tag, posts the matching event on the default EventBus, then
 * calls the callback with the new state.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.selsalix.amara.OtherSupportOptionsCollapsed
import com.selsalix.amara.OtherSupportOptionsExpanded
import com.selsalix.amara.R
import org.greenrobot.eventbus.EventBus
import kotlin.reflect.KFunction1

class SupportTabOptionsListHeaderDisplayer(
    private val onItemClicked: KFunction1<Boolean, Unit>

) : ItemDisplayer {
    override fun bind(view: View) {
        view.findViewById<ImageView>(R.id.supportHeaderSelectionArrow).setBackgroundResource(R.drawable.ic_arrow_down)
        view.findViewById<ImageView>(R.id.supportHeaderSelectionArrow).tag = "unselected"
        view.findViewById<LinearLayout>(R.id.supportHeader).setOnClickListener {
            // The tag is compared by value, so only the exact string "unselected" takes the expand
            // branch; any other tag value collapses the header.
            if (view.findViewById<ImageView>(R.id.supportHeaderSelectionArrow).tag == "unselected") {
                view.findViewById<ImageView>(R.id.supportHeaderSelectionArrow).setBackgroundResource(R.drawable.ic_arrow_up)
                view.findViewById<ImageView>(R.id.supportHeaderSelectionArrow).tag = "selected"
                EventBus.getDefault().post(OtherSupportOptionsExpanded())
                onItemClicked(true)
            } else {
                view.findViewById<ImageView>(R.id.supportHeaderSelectionArrow).setBackgroundResource(R.drawable.ic_arrow_down)
                view.findViewById<ImageView>(R.id.supportHeaderSelectionArrow).tag = "unselected"
                EventBus.getDefault().post(OtherSupportOptionsCollapsed())
                onItemClicked(false)
            }
        }
    }

    override val viewType: ViewType
        get() = ViewType.SUPPORT_LIST_HEADER
}
