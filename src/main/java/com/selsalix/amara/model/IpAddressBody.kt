/*
 * Single-field body class carrying an IP address as a string.
 */
package com.selsalix.amara.model

class IpAddressBody(
    val ipAddress: String
)
