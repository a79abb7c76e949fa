/*
 * Holds a bot audio reply. All fields default to null, so it can be built with no arguments.
 */
package com.pelsavik.botsdk.ui.models

data class BotResponseAudioMessage(
  val ack: String? = null,
  val data: String? = null,
  val type: String? = null
)
