/*
 * Adapter that shows each Township's title in a single TextView, for both the closed selection and
 * the dropdown rows, through one shared builder. Only the closed view at position 0 is drawn in
 * the hint color.
 */
package com.selsalix.amara.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.selsalix.amara.R
import com.selsalix.amara.model.Township

class TownshipAdapter(context: Context, private val resource: Int, items: List<Township>) : ArrayAdapter<Township>(context, resource, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getCustomView(position, convertView, parent, true)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return getCustomView(position, convertView, parent, false)
    }

    private fun getCustomView(position: Int, convertView: View?, parent: ViewGroup?, forView: Boolean): View {
        // The layout passed as resource must have a TextView root, or this cast throws. A recycled
        // convertView is reused without inflating a new one.
        val view: TextView = (convertView ?: LayoutInflater.from(context).inflate(resource, parent, false)) as TextView
        view.text = getItem(position)?.title

        //Show hint title with different color
        if (forView && position == 0) {
            view.setTextColor(context.resources.getColor(R.color.Smooch_inputTextColorHint))
        }

        return view
    }
}
