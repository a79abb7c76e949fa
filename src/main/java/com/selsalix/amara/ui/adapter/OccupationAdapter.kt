/*
 * Spinner adapter that shows each Occupation as a single TextView holding its title. The closed
 * view and the drop-down rows both go through getCustomView, which reuses convertView or inflates
 * the given resource, so that resource's root must be a TextView for the cast to work.
 */
package com.selsalix.amara.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.selsalix.amara.R
import com.selsalix.amara.model.Occupation

class OccupationAdapter(context: Context, private val resource: Int, items: MutableList<Occupation>) : ArrayAdapter<Occupation>(context, resource, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getCustomView(position, convertView, parent, true)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return getCustomView(position, convertView, parent)
    }

    private fun getCustomView(position: Int, convertView: View?, parent: ViewGroup?, forView: Boolean = false): View {

        val layout: TextView = (convertView ?: LayoutInflater.from(context)
                .inflate(resource, parent, false)) as TextView

        val item = getItem(position)

        layout.text = item?.title

        // Only the closed spinner at position 0 gets the hint colour, so the first entry looks
        // like a placeholder; drop-down rows are never recoloured here.
        if (forView && position == 0)
            layout.setTextColor(context.resources.getColor(R.color.Smooch_inputTextColorHint))

        return layout
    }
}
