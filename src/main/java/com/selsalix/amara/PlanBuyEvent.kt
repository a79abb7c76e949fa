package com.selsalix.amara

/**
 * Event posted when the buy button of the current plan is tapped.
 */
class PlanBuyEvent
