/*
 * Carries a customer id, a password and its repeat; nothing here compares them.
 */
package com.selsalix.amara.model

class RegistrationPassword(val customerId: String, val password: String, val repeatPassword: String)
