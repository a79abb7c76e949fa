package com.pelsavik.botsdk.models

/**
 * One bot_response event. ack and bot_ref are echoed back in msg_received.
 */
class BotResponseModel(
    val ack: String? = null,
    val bot_ref: Int = 0,
    val user_id: String? = null,
    val message: BotResponseMessageModel? = null
)
