package com.pelsavik.botsdk.Constants

/**
 * What the chat send button does: send text, ask for options, pick a date, speak, or pick a file.
 */
enum class MessageType {
  SEND_MSG, SEND_OPTIONS, SEND_DATE, SEND_VOICE, UPLOAD_FILE
}
