/*
 * Server identity message with a type and a Data payload. Both fields are @Expose-marked and stay
 * null until Gson fills them.
 */
package com.pelsavik.botsdk.ui.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class IdentityServerMessage {
    @Expose
    @SerializedName("type")
    var type: String? = null

    @Expose
    @SerializedName("data")
    var data: Data? = null

}
