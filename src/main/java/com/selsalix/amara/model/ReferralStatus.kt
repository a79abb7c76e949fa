package com.selsalix.amara.model

/**
 * expireIn may be absent; the invite confirmation mentions it only when present.
 */
class ReferralStatus(val isVisible: Boolean, val message: String, val image: String?, val expireIn: String?)
