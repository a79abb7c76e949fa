/*
 * A plain ViewHolder that only wraps the item view it is given.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class BasicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
