package com.selsalix.amara.ui.adapter

import android.view.View
import android.widget.ImageView
import com.selsalix.amara.R
import com.selsalix.amara.view.BadgeView
import com.selsalix.amara.view.FontAwareTextView

/**
 * title is a string resource id and icon a drawable resource id. The badge count defaults to 0.
 */
class MoreItemDisplayer(
        val title: Int,
        val icon: Int,
        val width: Int = 2,
        private val notificationCount: Int =0,
        private val onItemClicked: () -> Unit
) : ItemDisplayer {
    override fun columnWidth() = width

    override val viewType: ViewType
        get() = ViewType.MORE_ITEM

    override fun bind(view: View) {
        view.findViewById<FontAwareTextView>(R.id.itemMoreTitle).text = view.context.getString(title)
        view.findViewById<ImageView>(R.id.itemMoreImage).setImageResource(icon)
        // The count is passed on every bind, including 0.
        view.findViewById<BadgeView>(R.id.itemMoreBadge).animateBadgeText(notificationCount)
        view.setOnClickListener { onItemClicked() }
    }
}
