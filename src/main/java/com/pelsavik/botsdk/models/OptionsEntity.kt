package com.pelsavik.botsdk.models

/**
 * One choice of an options message; payload goes back to the bot when it is picked.
 */
class OptionsEntity {
    var text: String = ""
    var type: String? = null
    var payload: String? = null
}
