/*
 * Fills a support ticket card from a Ticket with its reference number, a status badge, creation
 * and resolution dates, subcategory and text. viewType picks the card layout, and bind writes
 * every field into the given view each time it is called.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import androidx.core.content.ContextCompat
import com.selsalix.amara.R
import com.selsalix.amara.model.Ticket
import com.selsalix.amara.model.TicketStatusType
import com.selsalix.amara.utilities.dateToString
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.view.RippleTextView

class SupportTicketDisplayer(val ticket: Ticket) : ItemDisplayer {

    override val viewType: ViewType
        get() = ViewType.SUPPORT_TICKET_CARD

    override fun bind(view: View) {
        // The prefix comes from the support_ticket_number resource and the number is appended with
        // no separator, so a prefix "No. " and number 1042 give "No. 1042".
        val refNumber = "${view.resources.getText(R.string.support_ticket_number)}${ticket.number}"
        view.findViewById<FontAwareTextView>(R.id.ticketNumber).text = refNumber

        // Each status sets both the badge colour and its label. CLOSED, OPENED and RESOLVED use
        // ticketStatusClosed, while PROCESSING and VERIFIED use ticketStatusActive, all with the
        // same 10f and true arguments. A status matching no branch leaves the badge as an earlier
        // bind left it.
        if(ticket.status == TicketStatusType.CLOSED){
            view.findViewById<RippleTextView>(R.id.ticketStatus).setRippleBackground(ContextCompat.getColor(view.context, R.color.ticketStatusClosed), 10f, true)
            view.findViewById<RippleTextView>(R.id.ticketStatus).text = view.resources.getText(R.string.support_ticket_status_closed)
        } else if(ticket.status == TicketStatusType.PROCESSING){
            view.findViewById<RippleTextView>(R.id.ticketStatus).setRippleBackground(ContextCompat.getColor(view.context, R.color.ticketStatusActive), 10f, true)
            view.findViewById<RippleTextView>(R.id.ticketStatus).text = view.resources.getText(R.string.support_ticket_status_processing)
        } else if(ticket.status == TicketStatusType.OPENED){
            view.findViewById<RippleTextView>(R.id.ticketStatus).setRippleBackground(ContextCompat.getColor(view.context, R.color.ticketStatusClosed), 10f, true)
            view.findViewById<RippleTextView>(R.id.ticketStatus).text = view.resources.getText(R.string.support_ticket_status_open)
        } else if(ticket.status == TicketStatusType.RESOLVED){
            view.findViewById<RippleTextView>(R.id.ticketStatus).setRippleBackground(ContextCompat.getColor(view.context, R.color.ticketStatusClosed), 10f, true)
            view.findViewById<RippleTextView>(R.id.ticketStatus).text = view.resources.getText(R.string.support_ticket_status_resolved)
        } else if(ticket.status == TicketStatusType.VERIFIED){
            view.findViewById<RippleTextView>(R.id.ticketStatus).setRippleBackground(ContextCompat.getColor(view.context, R.color.ticketStatusActive), 10f, true)
            view.findViewById<RippleTextView>(R.id.ticketStatus).text = view.resources.getText(R.string.support_ticket_status_verified)
        }

        // The format string is the receiver of dateToString and the creation date is its argument.
        // The resolution date below uses the same format.
        view.findViewById<FontAwareTextView>(R.id.ticketCreationDate).text = view.context.getString(R.string.format_purchaseHistory_time).dateToString(ticket.creationDate)
        view.findViewById<FontAwareTextView>(R.id.ticketSubCategoryName).text = ticket.subCategory
        view.findViewById<FontAwareTextView>(R.id.ticketText).text = ticket.text
        // A null resolutionDate skips formatting and sets null text, which clears any value an
        // earlier bind wrote.
        view.findViewById<FontAwareTextView>(R.id.ticketResolutionDate).text = ticket.resolutionDate?.let { view.context.getString(R.string.format_purchaseHistory_time).dateToString(it) }
    }

}
