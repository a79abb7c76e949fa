/*
 * Binds one data-gifting friend row, showing the name or phone number and the initials, in edit or
 * normal mode. In edit mode the delete icon takes clicks and the row does not. Otherwise the
 * chevron shows, the delete icon is inert, and a row click selects the friend.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import android.widget.ImageView

import com.selsalix.amara.R
import com.selsalix.amara.model.DataGiftingFriend
import com.selsalix.amara.view.FontAwareTextView

class DataGiftingFriendItem(private val inEditMode: Boolean,
                            private val friend: DataGiftingFriend,
                            private val onDeleteClicked: (DataGiftingFriend) -> Unit,
                            private val onFriendSelected: (DataGiftingFriend) -> Unit) : ItemDisplayer {

    override val viewType: ViewType get() {
        return ViewType.DATA_GIFTING_FRIEND
    }

    override fun bind(view: View) {
        // Falls back to phoneNumber only when name is null; an empty name is shown as it is.
        view.findViewById<FontAwareTextView>(R.id.dataGiftingFriendText).text = friend.name ?: friend.phoneNumber
        // Initials are shown and the add-new icon hidden because DataGiftingAddNewItem sets these
        // same ids the opposite way.
        view.findViewById<FontAwareTextView>(R.id.dataGiftingFriendNameLetters).visibility = View.VISIBLE
        view.findViewById<ImageView>(R.id.dataGiftingFriendAddNew).visibility = View.GONE
        view.findViewById<FontAwareTextView>(R.id.dataGiftingFriendNameLetters).text = friend.letters()
        if (inEditMode) {
            view.findViewById<ImageView>(R.id.dataGiftingDelete).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.dataGiftingChevron).visibility = View.GONE
            view.findViewById<ImageView>(R.id.dataGiftingDelete).setOnClickListener {
                onDeleteClicked(friend)
            }
            // Listeners and visibilities are set in both branches, so a view bound earlier in the
            // other mode keeps none of that mode's click behavior.
            view.setOnClickListener(null)
        } else {
            view.findViewById<ImageView>(R.id.dataGiftingDelete).visibility = View.GONE
            view.findViewById<ImageView>(R.id.dataGiftingChevron).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.dataGiftingDelete).setOnClickListener(null)
            view.setOnClickListener {
                onFriendSelected(friend)
            }
        }
    }
}
