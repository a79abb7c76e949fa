/*
 * Pairs a customer id with a verification code, both kept as strings.
 */
package com.selsalix.amara.model

class RegistrationVerify(val customerId: String, val verificationCode: String)
