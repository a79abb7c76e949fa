package com.selsalix.amara.model

/**
 * msisdn is the customer id and simId the registered phone; the callers leave dateOfBirth empty.
 */
class ResetPassword(val msisdn: String, val dateOfBirth: String, val simId: String)
