/*
 * Password change body; oldPassword defaults to null, so callers can omit it.
 */
package com.selsalix.amara.model

class ChangePassword constructor(
    val oldPassword: String? = null,
    val newPassword: String,
    val repeatNewPassword: String
)
