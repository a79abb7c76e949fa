package com.selsalix.amara.model

/**
 * The JSON keys are used as written, including the spelling of orignal_sim.
 */
class Sims(val child_sims: MutableList<String>, val orignal_sim: String)
