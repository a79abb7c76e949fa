/*
 * Holds mutable Msisdn, Code and PhoneNumber strings for verification.
 */
package com.selsalix.amara.model

class VerifyUser(var Msisdn:String,var Code: String,var PhoneNumber: String) {
}
