package com.pelsavik.botsdk.models

/**
 * An "options" message: a prompt and the choices to pick from. isAutoFill turns the choices into
 * typing suggestions; with isSearch as well, the input bar switches to option selection.
 */
class BotResponseOptionsModel {
    var data: OptionsData? = null
    var isAutoFill: Boolean = false
    var isSearch: Boolean = false

    class OptionsData {
        var message: String? = null
        var options: List<OptionsEntity>? = null
    }
}
