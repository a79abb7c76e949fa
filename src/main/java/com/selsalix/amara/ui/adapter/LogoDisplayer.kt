/*
 * Logo cell with nothing to bind; its column width defaults to 2 but can be set for each instance.
 */
package com.selsalix.amara.ui.adapter

import android.view.View

class LogoDisplayer(private val columnWidth: Int = 2) : ItemDisplayer {
    override fun columnWidth() = columnWidth

    override val viewType: ViewType
        get() = ViewType.LOGO

    override fun bind(view: View) {
    }
}
