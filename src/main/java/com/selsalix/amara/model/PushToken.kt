/*
 * Wraps one push token string as a single immutable value.
 */
package com.selsalix.amara.model

class PushToken(val token: String)
