/*
 * Binds a plain home-screen header row by writing the given text into its header label; it sets no
 * click handling.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import androidx.annotation.Keep
import com.selsalix.amara.R
import com.selsalix.amara.view.FontAwareTextView

@Keep
class HomeHeaderDisplayer(val text:String) : ItemDisplayer {
    override val viewType: ViewType get() = ViewType.HOME_HEADER

    override fun bind(view: View) {
        view.findViewById<FontAwareTextView>(R.id.headerText).text = text
    }
}
