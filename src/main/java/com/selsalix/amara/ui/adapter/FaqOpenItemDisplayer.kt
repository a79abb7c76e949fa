/*
 * Binds an expanded FAQ row with its question, answer and optional image, and reports taps by
 * passing this displayer to onFaqClicked, as the collapsed row does.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.annotation.Keep
import com.selsalix.amara.R
import com.selsalix.amara.model.FaqItem
import com.selsalix.amara.utilities.gone
import com.selsalix.amara.view.FontAwareTextView

@Keep
class FaqOpenItemDisplayer(val faqItem: FaqItem, val isLast: Boolean, val imageRes: Int? = null, private val onFaqClicked: (ItemDisplayer) -> Unit) : ItemDisplayer {
    override val viewType: ViewType get() = ViewType.FAQ_OPEN_ITEM_CARD

    override fun bind(view: View) {
        view.findViewById<RelativeLayout>(R.id.faqOpenCard).setOnClickListener(null)
        view.findViewById<View>(R.id.faqOpenBorder).gone(isLast)
        view.findViewById<FontAwareTextView>(R.id.faqOpenTitle).text = faqItem.question
        view.findViewById<FontAwareTextView>(R.id.faqOpenText).text = faqItem.answer
        // The image view is toggled on whether imageRes is null, and a resource is set only when
        // one is given. When imageRes is null, a recycled view therefore keeps the last image it
        // showed, hidden.
        view.findViewById<ImageView>(R.id.faqOpenImage).gone(imageRes == null)
        imageRes?.also { view.findViewById<ImageView>(R.id.faqOpenImage).setImageResource(it) }
        view.findViewById<RelativeLayout>(R.id.faqOpenCard).setOnClickListener { onFaqClicked.invoke(this) }
    }
}
