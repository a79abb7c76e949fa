package com.pelsavik.botsdk.ui.models

/**
 * A choice as shown in the chat; picking it sends text, type and payload back.
 */
class OptionUIModel {
    var text: String = ""
    var type: String? = null
    var payload: String? = null
}
