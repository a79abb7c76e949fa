/*
 * Click listener that hands its stored call-to-action list to the fragment's setOptionsForWebMenu
 * on every tap.
 */
package com.pelsavik.botsdk.ui

import android.view.View
import com.pelsavik.botsdk.ui.models.CallToAction

internal class WebMenuClickListener(private val list: List<CallToAction>, private val fragment: NgPelsavikFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.setOptionsForWebMenu(list)
    }
}
