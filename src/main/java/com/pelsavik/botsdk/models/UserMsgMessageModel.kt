/*
 * Describes one user message for Gson, with every field nullable; the JSON keys mime_type and
 * transaction_id map onto the camelCase properties mimeType and transactionId.
 */
package com.pelsavik.botsdk.models

import com.google.gson.annotations.SerializedName

data class UserMsgMessageModel(
    var payload: String? = null,
    var type: String? = null,
    var text: String? = null,
    var url: String? = null,
    var name: String? = null,
    @SerializedName("mime_type")
    var mimeType: String? = null,

    @SerializedName("transaction_id")
    var transactionId: String? = null
)
