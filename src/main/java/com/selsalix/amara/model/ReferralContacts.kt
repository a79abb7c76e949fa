package com.selsalix.amara.model

/**
 * Every number of every selected contact; duplicates are kept.
 */
class ReferralContacts(val numbers: List<String>)
