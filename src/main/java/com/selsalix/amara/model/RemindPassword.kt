package com.selsalix.amara.model

/**
 * The new password twice, the pin the reset sent, and the simId the reset returned.
 */
class RemindPassword(val newPassword: String, val repeatNewPassword: String, val pin: String, val simId: String)
