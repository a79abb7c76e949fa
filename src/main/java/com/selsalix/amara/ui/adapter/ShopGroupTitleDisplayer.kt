/*
 * Binds a group heading by writing the title. The group image is shown and loaded only when a URL
 * is given; with a null URL the image is set to GONE.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import android.widget.ImageView

import com.selsalix.amara.R
import com.selsalix.amara.utilities.loadUrl
import com.selsalix.amara.view.FontAwareTextView

class ShopGroupTitleDisplayer(val title: String, val groupImageurl: String?) : ItemDisplayer {

    override val viewType get() = ViewType.SHOP_GROUP_LIST_TITLE

    override fun bind(view: View) {

        with(view) {

            if (groupImageurl != null) {
                view.findViewById<ImageView>(R.id.groupImage).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.groupImage).loadUrl(groupImageurl)
            } else {
                view.findViewById<ImageView>(R.id.groupImage).visibility = View.GONE
            }
            findViewById<FontAwareTextView>(R.id.groupTitle).text = title

        }

    }
}
