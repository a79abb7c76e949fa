/*
 * Holds emergency credit terms as strings, keeping each amount apart from its unit.
 */
package com.selsalix.amara.model

class EmergencyCreditInformation(
    val price: String,
    val duration: String,
    val durationUnit: String,
    val data: String,
    val dataUnit: String
)
