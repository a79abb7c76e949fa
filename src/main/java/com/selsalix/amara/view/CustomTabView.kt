/*
 * A tab that inflates its layout and fills its icon, label and badge from the given resources;
 * setup can be called again later to change the badge count.
 */
package com.selsalix.amara.view

import android.content.Context
import android.widget.RelativeLayout

import com.selsalix.amara.R

import kotlinx.android.synthetic.main.view_custom_tab.view.*

class CustomTabView(context: Context, val imageRes: Int, val textRes: Int): RelativeLayout(context) {

    init {
        inflate(context, R.layout.view_custom_tab, this)
        // A zero count leaves the badge at its starting scale of 0, so a new tab shows no badge.
        setup(0)
    }

    fun setup(notificationCount: Int?) {
        customTabImage.setImageResource(imageRes)
        customTabText.setText(textRes)
        customTabBadge.animateBadgeText(notificationCount)
    }

}
