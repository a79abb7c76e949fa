/*
 * Binds the support card that holds the FAQ, live chat and about entries. Each of the three
 * layouts gets a click listener that calls its own no-argument callback, so the card only reports
 * which entry was tapped and leaves the action to the caller.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import android.widget.LinearLayout
import com.selsalix.amara.R

class SupportLiveChatAndFaqDisplayer(
    private val onFaqClicked: () -> Unit,
    private val onLiveChatClicked: () -> Unit,
    private val onAboutClicked: () -> Unit

) : ItemDisplayer {
    override fun bind(view: View) {
        view.findViewById<LinearLayout>(R.id.supportFaq).setOnClickListener {
            onFaqClicked()
        }
        view.findViewById<LinearLayout>(R.id.supportLiveChat).setOnClickListener {
            onLiveChatClicked()
        }
        view.findViewById<LinearLayout>(R.id.aboutCompany).setOnClickListener {
            onAboutClicked()
        }
    }

    override val viewType: ViewType
        get() = ViewType.SUPPORT_LIVE_CHAT_AND_FAQ_CARD
}
