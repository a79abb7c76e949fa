/*
 * Wraps an optional UserMsgMessageModel with an ack integer defaulting to 0 and nullable bot_key,
 * user_id and key strings.
 */
package com.pelsavik.botsdk.models

data class UserMsgModel(
        var ack: Int = 0,
        var message: UserMsgMessageModel? = null,
        var bot_key: String? = null,
        var user_id: String? = null,
        var key: String? = null
)
