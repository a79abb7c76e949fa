package com.pelsavik.botsdk.ui.models

/**
 * An options message as shown in the chat: its prompt and its choices.
 */
class OptionsMessage {
    var message: String? = null
    var options: List<OptionUIModel>? = null
}
