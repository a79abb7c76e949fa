/*
 * Gson model that maps the JSON "status" flag to isBlock, together with a message.
 */
package com.selsalix.amara.model

import com.google.gson.annotations.SerializedName

class AccountBlockStatus constructor(
    @SerializedName("status")
    var isBlock: Boolean,
    @SerializedName("message")
    var message: String
)
