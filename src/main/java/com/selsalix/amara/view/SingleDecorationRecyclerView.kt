/*
 * A RecyclerView whose dividerDecoration property swaps decorations: setting it removes the
 * previously set decoration before adding the new one, and setting null only removes the old one.
 */
package com.selsalix.amara.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

class SingleDecorationRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecyclerView(context, attrs, defStyleAttr) {

    var dividerDecoration: ItemDecoration? = null
        set(value) {
            field?.let { removeItemDecoration(it) }
            value?.let { addItemDecoration(it) }
            field = value
        }

}
