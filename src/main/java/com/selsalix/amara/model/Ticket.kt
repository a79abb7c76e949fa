/*
 * Holds one ticket's fields; only resolutionDate may be null.
 */
package com.selsalix.amara.model

class Ticket (
    val number: String,
    val status: TicketStatusType,
    val creationDate: Long,
    val resolutionDate: Long?,
    val subCategory: String,
    val text: String
)
