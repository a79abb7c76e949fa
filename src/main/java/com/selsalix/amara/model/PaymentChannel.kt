/*
 * Pairs an optional numeric id with a payment channel value.
 */
package com.selsalix.amara.model

class PaymentChannel(val id: Int?, val value: String)
