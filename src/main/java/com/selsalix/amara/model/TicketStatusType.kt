/*
 * Lists ticket states, and Gson maps each JSON status string to a constant through
 * @SerializedName.
 */
package com.selsalix.amara.model

import com.google.gson.annotations.SerializedName

enum class TicketStatusType {

    @SerializedName("Closed") CLOSED,
    @SerializedName("Processing") PROCESSING,
    /**
     * Matching is exact, so the lowercase "open" and "resolved" must stay as they are.
     */
    @SerializedName("open") OPENED,
    @SerializedName("resolved") RESOLVED,
    @SerializedName("Verified") VERIFIED

}
