/*
 * Shows the other support contact channels as a grid of tappable tiles inside a card. On bind, the
 * nested RecyclerView gets one column per visible channel and a single divider. On the first bind
 * only, it also gets tiles built from the SupportInfo flags. Each tile's click goes to a method
 * here, which passes the matching id or phone number from SupportInfo to the caller's callback.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selsalix.amara.R
import com.selsalix.amara.model.SupportInfo

class SupportOtherOptionsDisplayer(
    private val expanded: Boolean,
    private val info: SupportInfo,
    private val onTicketsClicked: () -> Unit,
    private val onFacebookClicked: (content: String) -> Unit,
    private val onViberClicked: (type: String) -> Unit,
    private val onWhatsappClicked: (content: String) -> Unit,
    private val onCallUsClicked: (type: String) -> Unit,
    private val tellIfExpended: (Boolean) -> Unit

) : ItemDisplayer {
    /**
     * This adapter lives as long as the displayer, so tiles added on an earlier bind stay on later
     * binds.
     */
    private val adapter = DelegateAdapter()
    var isExpanded = expanded


    override fun bind(view: View) {

        // The column count is the sum of the four visibility flags. For example, messenger 1,
        // phone 1, WhatsApp 0 and Viber 1 give 3 columns. At least one flag must be set, because
        // GridLayoutManager rejects a span count below 1.
        val size = info.messagerIsVisible+0 + info.phoneNumberIsVisible + info.whatsAppIsVisible + info.viberIsVisible

        view.findViewById<RecyclerView>(R.id.otherOptionsRecycler).adapter = adapter
        view.findViewById<RecyclerView>(R.id.otherOptionsRecycler).layoutManager = GridLayoutManager(view.context, size)
        // This check stops a reused view from collecting another divider on every bind.
        if (view.findViewById<RecyclerView>(R.id.otherOptionsRecycler).itemDecorationCount == 0) {
            view.findViewById<RecyclerView>(R.id.otherOptionsRecycler).addItemDecoration(RecyclerViewDivider(view.context))
        }
        changeList(expanded)
    }

    override val viewType: ViewType
        get() = ViewType.SUPPORT_OTHER_OPTIONS_CARD


    private fun ticketsClicked() {
        onTicketsClicked()
    }

    fun fbClicked() {
        onFacebookClicked(info.messengerId)
    }

    fun viberClicked() {
        onViberClicked(info.viberId)
    }

    fun whatsappClicked() {
        onWhatsappClicked(info.whatsAppId)
    }

    fun callUsClicked() {
        onCallUsClicked(info.phoneNumber)
    }

    private fun changeList(expand: Boolean) {
        // Tiles are added in a fixed order (messenger, Viber, call, WhatsApp), each with a ticket
        // count of 0.
        val list = mutableListOf<SupportTabListItemDisplayer>()
        if (info.messagerIsVisible == 1) {
            list.add(SupportTabListItemDisplayer(
                R.string.support_facebookMessenger, R.drawable.ic_support_new_messenger, ::fbClicked, 0
            ))
        }

        if (info.viberIsVisible == 1) {
            list.add(SupportTabListItemDisplayer(
                R.string.support_viber, R.drawable.ic_support_new_viber, ::viberClicked, 0
            ))
        }

        if (info.phoneNumberIsVisible == 1) {
            list.add(SupportTabListItemDisplayer(
                R.string.support_callUs, R.drawable.ic_support_new_call_us, ::callUsClicked, 0
            ))
        }

        if (info.whatsAppIsVisible == 1) {
            list.add(SupportTabListItemDisplayer(
                R.string.support_whatsApp, R.drawable.ic_support_whatsapp, ::whatsappClicked, 0
            ))
        }

        // Tiles are added only while the adapter is empty, so repeated binds do not duplicate
        // them.
        if (adapter.itemCount == 0) {
            adapter.addAll(list)
        }
    }
}
