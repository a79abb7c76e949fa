/*
 * Sorts invited entries into three lists: passed, failed and already registered.
 */
package com.selsalix.amara.model

class InvitationResult(
    val passed: List<String>,
    val failed: List<String>,
    val alreadyRegistered: List<String>
)
