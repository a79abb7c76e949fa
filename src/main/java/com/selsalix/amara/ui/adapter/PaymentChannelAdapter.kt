/*
 * Supplies spinner rows for a list of payment channels, showing each channel's value in a TextView
 * inflated from the given layout resource. The closed spinner view and the drop-down rows share
 * one builder, and only the closed view recolors position 0 as a hint.
 */
package com.selsalix.amara.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.selsalix.amara.R
import com.selsalix.amara.model.PaymentChannel

class PaymentChannelAdapter(context: Context, private val resource: Int, items: List<PaymentChannel>) : ArrayAdapter<PaymentChannel>(context, resource, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getCustomView(position, convertView, parent, true)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getCustomView(position, convertView, parent)
    }

    private fun getCustomView(position: Int, convertView: View?, parent: ViewGroup, forView: Boolean = false): View {
        // The layout resource must have a TextView as its root, because both recycled and newly
        // inflated views are cast to it; a null item leaves the text null.
        val view: TextView = (convertView ?: LayoutInflater.from(context).inflate(resource, parent, false)) as TextView
        view.text = getItem(position)?.value
        // The first entry in the closed spinner acts as a hint
        if (forView && position == 0) {
            view.setTextColor(context.resources.getColor(R.color.Smooch_inputTextColorHint))
        }
        return view
    }
}
