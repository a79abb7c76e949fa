/*
 * Each row supplies a view type and a bind step; columnWidth defaults to 1, and FlagDisplayer
 * returns 2.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import androidx.annotation.Keep

@Keep
interface ItemDisplayer {

    val viewType: ViewType

    fun bind(view: View)

    fun columnWidth(): Int {
        return 1
    }

}
