/*
 * Base holder for a nullable MSISDN string, open so that response types can extend it.
 */
package com.selsalix.amara.model

open class Msisdn(val msisdn: String?)
