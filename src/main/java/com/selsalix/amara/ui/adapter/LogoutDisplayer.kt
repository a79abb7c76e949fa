/*
 * Logout cell two columns wide that shows the stored login name and runs onLogout when any part of
 * the cell is tapped.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import com.selsalix.amara.Preferences
import com.selsalix.amara.R
import com.selsalix.amara.view.FontAwareTextView

class LogoutDisplayer(val onLogout: () -> Unit) : ItemDisplayer {
    override fun columnWidth() = 2
    override val viewType: ViewType
        get() = ViewType.LOGOUT

    override fun bind(view: View) {
        // This is null when no login preference is stored, and the text view then receives null.
        val loginName = Preferences.loginPref.getValue(view.context)?.loginName
        view.findViewById<FontAwareTextView>(R.id.logoutPhone).text = loginName
        view.setOnClickListener { onLogout() }
    }
}
