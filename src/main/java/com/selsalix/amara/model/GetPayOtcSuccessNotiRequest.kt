/*
 * Immutable data class holding amount, customer, dates and reference, all as strings.
 */
package com.selsalix.amara.model

data class GetPayOtcSuccessNotiRequest(
    val Amount: String,
    val CustomerID: String,
    val Date: String,
    val ExpireDate: String,
    val ReferenceNo: String
)
