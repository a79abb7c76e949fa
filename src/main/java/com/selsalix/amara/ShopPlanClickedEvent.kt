/*
 * Holds a plan ID and plan name as read-only properties.
 */
package com.selsalix.amara

class ShopPlanClickedEvent(val planId: Long, val planName: String)
