/*
 * Shows a no-internet screen from its layout and, when the app language changes, reloads the title
 * from resources so it matches the new locale.
 */
package com.selsalix.amara.ui.fragment

import com.selsalix.amara.R
import com.selsalix.amara.view.FontAwareTextView
import java.util.Locale

class NoInternetFragment : BaseFragment() {
    override val layoutId: Int = R.layout.fragment_no_internet

    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        requireView().findViewById<FontAwareTextView>(R.id.noInternetTitle).text = resources.getString(R.string.noInternet_title)
    }
}
