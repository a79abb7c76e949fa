package com.pelsavik.botsdk.models

import java.io.Serializable

/**
 * Handed back to the host when a carousel button closes the chat: the URL that button carried.
 */
class PelsavikResult : Serializable {
    var exitUrl: String? = null
}
