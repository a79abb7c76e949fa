package com.selsalix.amara

/**
 * Event posted when the top-up button of the balance card is tapped.
 */
class PlanTopupEvent
