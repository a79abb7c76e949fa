/*
 * Pairs a customer id with its puk value as immutable strings.
 */
package com.selsalix.amara.model

class RegistrationValidation(val customerId: String, val puk: String)
