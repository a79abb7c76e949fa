/*
 * Wraps a phone number. Equality, hashing and toString all use only that number.
 */
package com.selsalix.amara.model

class Phone(val phoneNumber: String) {

    override fun toString() = phoneNumber

    override fun equals(other: Any?): Boolean {
        return other != null && other is Phone && this.phoneNumber == other.phoneNumber
    }

    override fun hashCode(): Int {
        return phoneNumber.hashCode()
    }
}
