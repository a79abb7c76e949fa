/*
 * Holds a bot reply that carries web-view data. Gson maps the JSON keys data, ack and type onto
 * these nullable fields.
 */
package com.pelsavik.botsdk.ui.models

import com.google.gson.annotations.SerializedName

data class BotResponseWebView(
  @SerializedName("data")
  val data: WebViewData?,
  @SerializedName("ack")
  val ack: String?,
  @SerializedName("type")
  val type: String?
)
