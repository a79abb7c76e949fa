package com.pelsavik.botsdk.ui.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The data of an identity message: the form to show (title, attributes, whether it may be
 * skipped), or the server's verdict on a submitted form (login success with the user id, or an
 * error message).
 */
class Data {
    @Expose
    @SerializedName("title")
    var title: String? = null

    @Expose
    @SerializedName("attributes")
    var attributes: ArrayList<Attribute>? = null

    @Expose
    @SerializedName("isSkipLogin")
    var isSkipLogin: Boolean? = null

    @Expose
    @SerializedName("isLoginSuccess")
    var isLoginSuccess: Boolean? = null

    @Expose
    @SerializedName("userId")
    var userId: String? = null

    @Expose
    @SerializedName("errorMessage")
    var errorMessage: String? = null
}
