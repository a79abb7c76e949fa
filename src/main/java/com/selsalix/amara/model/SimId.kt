/*
 * Wraps a single SIM id string as a one-field model.
 */
package com.selsalix.amara.model

class SimId(val simId: String)
