package com.selsalix.amara.model

/**
 * Body of account/login; also kept as JSON in the preferences for the fingerprint login.
 */
class Login(val username: String, val password: String)
