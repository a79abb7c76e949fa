/*
 * Holds a device ID and device name as read-only properties.
 */
package com.selsalix.amara

class ShopDeviceClickedEvent(val deviceId: Long, val deviceName: String)
