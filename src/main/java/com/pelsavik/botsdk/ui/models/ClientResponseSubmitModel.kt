package com.pelsavik.botsdk.ui.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The identity form as submitted: params maps each attribute id to the text entered.
 */
class ClientResponseSubmitModel {
    @Expose
    @SerializedName("type")
    var type: String? = null

    @Expose
    @SerializedName("action")
    var action: Action? = null

    @Expose
    @SerializedName("params")
    var params: HashMap<String, String>? = null
}
