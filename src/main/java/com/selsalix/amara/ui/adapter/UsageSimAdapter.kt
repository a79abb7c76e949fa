package com.selsalix.amara.ui.adapter

import android.content.Context
import android.widget.ArrayAdapter

/**
 * Lists SIM ids in the usage history spinner, one text row each.
 */
class UsageSimAdapter(context: Context, resource: Int, items: MutableList<String>) : ArrayAdapter<String>(context, resource, items)
