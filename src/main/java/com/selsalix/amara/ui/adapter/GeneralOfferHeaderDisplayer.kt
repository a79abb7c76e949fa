/*
 * Binds the general-offer section header: it sets the given title, fills the see-more label from a
 * string resource, and runs seemoreClick only when that label, not the whole header, is tapped.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import androidx.annotation.Keep
import com.selsalix.amara.R
import com.selsalix.amara.view.FontAwareTextView

@Keep
class GeneralOfferHeaderDisplayer(val text:String, val seemoreClick : () -> Unit) : ItemDisplayer {
    override val viewType: ViewType get() = ViewType.HOME_GENERALOFFER_HEADER

    override fun bind(view: View) {
        view.findViewById<FontAwareTextView>(R.id.generaloffer_headerText).text = text
        view.findViewById<FontAwareTextView>(R.id.generaloffer_seemore).text = view.context.getString(R.string.seemore)
        view.findViewById<FontAwareTextView>(R.id.generaloffer_seemore).setOnClickListener { seemoreClick() }
    }
}
