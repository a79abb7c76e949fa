/*
 * Client message for skipping identity. @Expose marks both fields for Gson, which matters when
 * Gson serializes only exposed fields.
 */
package com.pelsavik.botsdk.ui.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ClientResponseSkipIdentity {
    @Expose
    @SerializedName("type")
    var type: String? = null

    @Expose
    @SerializedName("action")
    var action: Action? = null
}
