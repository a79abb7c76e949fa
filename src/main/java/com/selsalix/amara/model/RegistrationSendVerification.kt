/*
 * Pairs a customer id with a phone number, both immutable strings.
 */
package com.selsalix.amara.model

class RegistrationSendVerification(val customerId: String, val phoneNumber: String)
