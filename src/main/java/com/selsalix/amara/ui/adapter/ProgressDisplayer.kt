/*
 * Binds a progress row, tinting its ColoredProgressBar only when a color was given; with null, the
 * bar keeps whatever color it already had.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import com.selsalix.amara.R
import com.selsalix.amara.view.ColoredProgressBar

class ProgressDisplayer(val color : Int? = null) : ItemDisplayer {
    override val viewType: ViewType
        get() = ViewType.PROGRESS

    override fun bind(view: View) {
        if(color != null){
            view.findViewById<ColoredProgressBar>(R.id.itemProgress).setProgressColor(color)
        }
    }
}
