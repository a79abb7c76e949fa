package com.selsalix.amara.model

/**
 * Each *IsVisible flag is 0 or 1 (messagerIsVisible is spelt as the server sends it).
 * minTopupAmount is the smallest amount the top-up screens accept.
 */
class SupportInfo(
    val messengerId: String,
    val viberId: String,
    val whatsAppId: String,
    val phoneNumber: String,
    val messagerIsVisible: Int,
    val viberIsVisible: Int,
    val whatsAppIsVisible: Int,
    val phoneNumberIsVisible: Int,
    val minTopupAmount: Long
)
