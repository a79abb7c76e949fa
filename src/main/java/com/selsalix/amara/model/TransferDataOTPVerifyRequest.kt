/*
 * Pairs a code with the phoneNo it is checked against.
 */
package com.selsalix.amara.model

class TransferDataOTPVerifyRequest(val code: String, val phoneNo: String) {

}
