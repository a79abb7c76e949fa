package com.pelsavik.botsdk.models

import com.pelsavik.botsdk.ui.models.ClientResponseSkipIdentity

/**
 * user_msg sent when the identity form is skipped.
 */
class IdentitySkipMessageModel {
    var ack: Int = 0
    var bot_key: String? = null
    var message: ClientResponseSkipIdentity? = null
    var user_id: String? = null
    var key: String? = null
}
