/*
 * Observer that ignores every value, usable to observe LiveData without reacting.
 */
package com.pelsavik.botsdk.ui

import androidx.lifecycle.Observer

internal object NoOpObserver : Observer<Any?> {
    override fun onChanged(obj: Any?) {
        // do nothing
    }
}
