package com.pelsavik.botsdk.ui.models

/**
 * An entry of the web menu; picking it sends payload to the bot under type.
 */
class CallToAction(
    val title: String?,
    val type: String?,
    val payload: String?
)
