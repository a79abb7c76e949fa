/*
 * The two states KeyboardManager emits when the root view's height shifts.
 */
package com.selsalix.amara.utilities

enum class KeyboardStatus {
    OPEN, CLOSED
}
