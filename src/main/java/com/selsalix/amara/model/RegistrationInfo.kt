/*
 * Carries registration details: customer id, birth date as Long, phone, email, messenger flags.
 */
package com.selsalix.amara.model

class RegistrationInfo(
    val customerId: String,
    val dateOfBirth: Long,
    val phoneNumber: String,
    val email: String,
    val isViber: Boolean,
    val isWhatsApp: Boolean,
    val isWeChat: Boolean
)
