/*
 * Holds whether to display a location agreement, plus its text and title.
 */
package com.selsalix.amara.model

data class LocationAgreement(val display: Boolean, val text: String, val title: String)
