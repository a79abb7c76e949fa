/*
 * Mutable request for a pay OTC call, with every field defaulting to an empty string or zero, so a
 * caller fills in only the fields it needs after construction.
 */
package com.selsalix.amara.model

class GetPayOtcRequest {
    var amount: String = ""
    var otcMerchantCode: String = ""
    var merchantCode: String = ""
    var phoneNumber: String = ""
    var remark: String = ""
    var callbackInfo: String = ""
    var callbackUrl: String = ""
    var channelCode: String = ""
    var currencyCode: Int = 0
    var nonceStr: String = ""
    var sign: String = ""
    var signType: String = ""
    var merchantTradeNo: String = ""
    var method: String = ""
    var language: String = ""
    var expired: Int = 0
    var version: String = ""
}
