/*
 * Binds a big header row. bind writes the given text into headerBigText, and columnWidth reports 2
 * for this item.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import com.selsalix.amara.R
import com.selsalix.amara.view.FontAwareTextView

class BigHeaderDisplayer(val text: String) : ItemDisplayer {
    override val viewType: ViewType
        get() = ViewType.BIG_HEADER

    override fun bind(view: View) {
        with(view) {
            findViewById<FontAwareTextView>(R.id.headerBigText).text = text
        }
    }

    override fun columnWidth() = 2

}
