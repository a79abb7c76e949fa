/*
 * Callback for a tap on a QR icon; it takes no arguments.
 */
package com.selsalix.amara.ui.adapter

interface QrIconClick {
    fun onQrIconClick()
}
