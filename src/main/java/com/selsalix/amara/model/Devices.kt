/*
 * Wraps the device list as named groups, each holding its Device entries.
 */
package com.selsalix.amara.model

class Devices (
        val groups: List<Group<Device>>
)
