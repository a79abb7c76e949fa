/*
 * Binds one selectable contact row. The checkbox starts from contact.selected. A click anywhere on
 * the row flips the checkbox, writes the new state back into the shared Contact object and then
 * calls onCheckChange.
 */
package com.selsalix.amara.ui.adapter

import android.view.View

import androidx.appcompat.widget.AppCompatCheckBox

import com.selsalix.amara.R
import com.selsalix.amara.ui.fragment.SelectContactsFragment
import com.selsalix.amara.view.FontAwareTextView

class ContactDisplayer(private val contact: SelectContactsFragment.Contact,
                       private val onCheckChange: () -> Unit) : ItemDisplayer {
    override val viewType: ViewType get() {
        return ViewType.CONTACT
    }

    override fun bind(view: View) {
        view.findViewById<AppCompatCheckBox>(R.id.contactCheckBox).isChecked = contact.selected
        view.findViewById<FontAwareTextView>(R.id.tvContactName).text = contact.name
        // The listener is on the whole row, so tapping the name toggles the selection too.
        view.setOnClickListener {
            view.findViewById<AppCompatCheckBox>(R.id.contactCheckBox).isChecked = !view.findViewById<AppCompatCheckBox>(R.id.contactCheckBox).isChecked
            contact.selected = view.findViewById<AppCompatCheckBox>(R.id.contactCheckBox).isChecked
            onCheckChange()
        }
    }
}
