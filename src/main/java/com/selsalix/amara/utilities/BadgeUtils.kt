/*
 * Sets the app icon's badge number through the ShortcutBadger library.
 */
package com.selsalix.amara.utilities

import android.content.Context
import me.leolin.shortcutbadger.ShortcutBadger

object BadgeUtils {

    fun setBadge(context: Context,
                 count : Int) {
        ShortcutBadger.applyCount(context,count)
    }
}
