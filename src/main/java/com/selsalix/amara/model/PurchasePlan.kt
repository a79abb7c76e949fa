/*
 * Holds a plan id and whether that plan renews automatically, both fixed.
 */
package com.selsalix.amara.model

class PurchasePlan(val planId: Long, val autoRenew: Boolean)
