/*
 * Zero-argument callback whose invoke does nothing, usable wherever a Function0 is required.
 */
package com.pelsavik.botsdk.ui

internal object EmptyCallback : Function0<Unit> {
    override fun invoke() {
        // do nothing
    }
}
