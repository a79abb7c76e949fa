/*
 * Pairs a title with a float amount; both are read-only.
 */
package com.selsalix.amara.model

class BreakdownItem constructor(val amount: Float, val title: String)
