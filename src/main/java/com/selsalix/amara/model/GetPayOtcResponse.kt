/*
 * Immutable response of a pay OTC call; as a data class it gets equality, toString and copy from
 * these fields.
 */
package com.selsalix.amara.model

data class GetPayOtcResponse(
    val amount: Int,
    val code: Int,
    val codeDescription: String,
    val currencyCode: String,
    val expiredTime: Long,
    val logId: String,
    val merchantTradeNo: String,
    val nonceStr: String,
    val orderId: String,
    val phoneNumber: String,
    val qrCode: String,
    val sign: String,
    val signType: String,
    val submitTime: Long
)
