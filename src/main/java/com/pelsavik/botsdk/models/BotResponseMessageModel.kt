package com.pelsavik.botsdk.models

import com.google.gson.annotations.SerializedName

/**
 * The message inside a bot_response. data depends on type: a URL string for media, an object or
 * list for options, carousels, identity forms and web views. The typed models read it back through
 * SDKUtils.getJson, so the flags of an options message are kept here too.
 */
class BotResponseMessageModel(
    val type: String = "",
    val text: String? = null,
    val inputType: String? = null,
    @SerializedName("transaction_id")
    val transactionId: String? = null,
    val data: Any? = null,
    val isAutoFill: Boolean = false,
    val isSearch: Boolean = false
)
