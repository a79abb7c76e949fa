/*
 * Menu cell that shows a title, an image and a badge count, and runs itemClick when tapped; its
 * column span comes from width.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import android.widget.ImageView
import com.selsalix.amara.R
import com.selsalix.amara.view.BadgeView
import com.selsalix.amara.view.FontAwareTextView

/**
 * itemText and itemImageId are resource IDs that are resolved against the view's context only when
 * bind runs.
 */
class MoreItemDisplayer(
        val itemText: Int,
        val itemImageId: Int,
        val width: Int = 2,
        private val notification: Int =0,
        private val itemClick: () -> Unit
) : ItemDisplayer {
    override fun columnWidth() = width

    override val viewType: ViewType
        get() = ViewType.MORE_ITEM

    override fun bind(view: View) {
        view.findViewById<FontAwareTextView>(R.id.itemMoreTitle).text = view.context.getString(itemText)
        view.findViewById<ImageView>(R.id.itemMoreImage).setImageResource(itemImageId)
        // notification defaults to 0, and the badge receives the count again on every bind.
        view.findViewById<BadgeView>(R.id.itemMoreBadge).animateBadgeText(notification)
        view.setOnClickListener { itemClick() }
    }
}
