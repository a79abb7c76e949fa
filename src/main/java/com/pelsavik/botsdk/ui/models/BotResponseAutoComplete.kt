package com.pelsavik.botsdk.ui.models

/**
 * An "autocomplete" message: suggestions for what the user is typing.
 */
class BotResponseAutoComplete {
    var data: AutoCompleteData? = null

    class AutoCompleteData {
        var options: List<OptionUIModel> = emptyList()
    }
}
