/*
 * Binds the row that invites adding a new data-gifting friend, using the same view ids as friend
 * rows. It sets the add-entry text, hides the delete icon and initials, shows the add-new icon and
 * sends row clicks to onClick.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.selsalix.amara.R
import com.selsalix.amara.view.FontAwareTextView

class DataGiftingAddNewItem(private val onClick: () -> Unit) : ItemDisplayer {
    override val viewType: ViewType get() {
        return ViewType.DATA_GIFTING_ADD_NEW
    }

    override fun bind(view: View) {
        view.findViewById<FontAwareTextView>(R.id.dataGiftingFriendText)
                .setText(R.string.more_dataGifting_friendListAddEntry)
        // Each icon's visibility is set explicitly because DataGiftingFriendItem sets the same ids
        // the other way.
        view.findViewById<ImageView>(R.id.dataGiftingDelete).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.dataGiftingFriend).setOnClickListener { onClick() }
        view.findViewById<FontAwareTextView>(R.id.dataGiftingFriendNameLetters).visibility = View.GONE
        view.findViewById<ImageView>(R.id.dataGiftingFriendAddNew).visibility = View.VISIBLE
    }
}
