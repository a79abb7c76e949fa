package com.selsalix.amara

import com.selsalix.amara.utilities.ProgressInterface

/**
 * Event posted when emergency credit is asked for, with its price and the progress to show.
 */
class PlanTopupEmergencyEvent(val emergencyCreditPrice: Double, val progressInterface: ProgressInterface)
