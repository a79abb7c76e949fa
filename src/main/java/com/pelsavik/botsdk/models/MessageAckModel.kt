package com.pelsavik.botsdk.models

/**
 * msg_received: tells the bot which of its messages arrived.
 */
class MessageAckModel {
    var ack: String? = null
    var bot_ref: Int = 0
    var user_id: String? = null
    var bot_key: String? = null
}
