/*
 * Pairs a Float amount with a Long day for one usage point.
 */
package com.selsalix.amara.model

class ValuesItem(val amount: Float, val day: Long)
