/*
 * Broadcast receiver that checks connectivity with isOnline on each broadcast and runs one of the
 * two constructor callbacks depending on the result.
 */
package com.selsalix.amara.utilities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NetworkChangeReceiver(val noInternet:()->Unit, val internet:()->Unit): BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (context.isOnline()) {
            noInternet()
        }else {
            internet()
        }
    }
}
