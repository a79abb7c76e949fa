/*
 * Holds a customer's profile: contact, address, identity and preference fields, most of them
 * nullable. The primary constructor takes every field. The secondary constructor covers the
 * user-editable fields and fills in the rest with fixed values.
 */
package com.selsalix.amara.model

class Profile(val phoneNumber: String?,
              val email: String?,
              val streetName: String?,
              val houseNo: String?,
              val fullName: String?,
              val customerId: String?,
              val pin: String?,
              val ward: String?,
              val gender: Gender?,
              val dateOfBirth: String?,
              val township: Int?,
              val occupation: Int?,
              val address: String?,
              val viberNumber: String?,
              val isUploadedNRC: Boolean,
              val customerType: String?,
              val needToFillOut: Boolean,
              val isAgreed: Boolean,
              val preferredPayment: String?) {

    /**
     * For the fields it omits, it passes customerId as null, isUploadedNRC as true, customerType
     * as null and needToFillOut as false. It keeps the primary constructor's parameter order.
     */
    constructor(phoneNumber: String?,
                email: String?,
                streetName: String?,
                houseNo: String?,
                fullName: String?,
                pin: String?,
                ward: String?,
                gender: Gender?,
                dateOfBirth: String?,
                township: Int?,
                occupation: Int?,
                address: String?,
                viberNumber: String?,
                isAgreed: Boolean,
                preferredPayment: String?)
            : this(phoneNumber, email, streetName, houseNo, fullName, null, pin, ward,  gender,
                dateOfBirth, township, occupation, address, viberNumber, true, null, false, isAgreed, preferredPayment)

    /**
     * Uses lowercase constant names, so name-based serialization produces male, female and other.
     */
    enum class Gender { male, female, other }

}
