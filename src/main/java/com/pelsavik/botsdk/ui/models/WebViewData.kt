/*
 * Web-view details from a bot reply: a url and a url_prefix_msg text. Both are nullable and keyed
 * by their JSON names.
 */
package com.pelsavik.botsdk.ui.models

import com.google.gson.annotations.SerializedName

data class WebViewData(
  @SerializedName("url")
  val url: String?,
  @SerializedName("url_prefix_msg")
  val url_prefix_msg: String?
)
