/*
 * Holds an msisdn and a phoneNo as two separate immutable strings.
 */
package com.selsalix.amara.model

class ResendVerification(val msisdn: String, val phoneNo: String)
