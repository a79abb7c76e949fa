/*
 * Binds a small title row by writing the given text into its smallTitleText view.
 */
package com.selsalix.amara.ui.adapter

import android.view.View

import com.selsalix.amara.R
import com.selsalix.amara.view.FontAwareTextView

class SmallTitleDisplayableItem(val text: String) : ItemDisplayer {

    override val viewType get() = ViewType.SMALL_TITLE

    override fun bind(view: View) {
        view.findViewById<FontAwareTextView>(R.id.smallTitleText).text = text
    }
}
