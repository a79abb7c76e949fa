package com.selsalix.amara

/**
 * Event carrying the id and name of the chosen device brand.
 */
class DeviceBrandSelectionEvent(val brandId: Long, val brandName: String)
