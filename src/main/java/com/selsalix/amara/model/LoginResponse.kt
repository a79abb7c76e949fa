/*
 * Carries a login result: an authorization value, a password-change flag and the login name.
 */
package com.selsalix.amara.model

class LoginResponse(val authorization: String, val shouldChangePassword: Boolean, val loginName: String)
