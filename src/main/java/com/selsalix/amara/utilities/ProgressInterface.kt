/*
 * Contract with show and hide calls for a progress display.
 */
package com.selsalix.amara.utilities

interface ProgressInterface {
    fun show()
    fun hide()
}
