package com.pelsavik.botsdk.models

import com.pelsavik.botsdk.ui.models.ClientResponseSubmitModel

/**
 * user_msg that carries the filled-in identity form.
 */
class IdentitySubmitMessageModel {
    var ack: Int = 0
    var bot_key: String? = null
    var message: ClientResponseSubmitModel? = null
    var user_id: String? = null
    var key: String? = null
}
