/*
 * Binds the Edit/Done label of the friend list: it shows Done while inEditMode is true and the
 * edit prompt otherwise.
 */
package com.selsalix.amara.ui.adapter

import android.view.View

import com.selsalix.amara.R
import com.selsalix.amara.view.FontAwareTextView

import kotlin.reflect.KFunction1

class DataGiftingEditLabel(var inEditMode: Boolean,
                           private val onEditClickListener: KFunction1<Boolean, Unit>) : ItemDisplayer {
    override val viewType: ViewType get() {
        return ViewType.DATA_GIFTING_EDIT_LABEL
    }

    override fun bind(view: View) {
        if (inEditMode) {
            view.findViewById<FontAwareTextView>(R.id.dataGiftingEdit).text =
                    view.resources.getText(R.string.general_done)
        } else {
            view.findViewById<FontAwareTextView>(R.id.dataGiftingEdit).text =
                    view.resources.getText(R.string.more_dataGifting_friendListEdit)
        }
        // The click only reports the negated mode; bind never changes inEditMode, so the text
        // changes only after the owner updates it and binds again.
        view.findViewById<FontAwareTextView>(R.id.dataGiftingEdit).setOnClickListener {
            onEditClickListener(!inEditMode)
        }
    }
}
