/*
 * Holds latitude and longitude as strings rather than numbers, under capitalised names.
 */
package com.selsalix.amara.model

class LatLong (
    val Lat: String,
    val Long: String
)
