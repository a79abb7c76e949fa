package com.selsalix.amara.model

/**
 * A null id marks the hint entry of the spinner; it matches Profile.occupation.
 */
class Occupation(val id: Int? = null, val title: String)
