/*
 * Binds a flag tile that spans two columns. On tap it works out the next language from the build's
 * locale list and passes that language code to onFlagClick.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import android.widget.ImageView
import androidx.annotation.Keep
import com.selsalix.amara.BuildConfig
import com.selsalix.amara.R
import java.util.Locale

@Keep
class FlagDisplayer(val onFlagClick: (newLocale: String) -> Unit) : ItemDisplayer {

    override fun columnWidth(): Int = 2

    override val viewType: ViewType get() = ViewType.FLAG

    override fun bind(view: View) {

        view.findViewById<ImageView>(R.id.flagImage).setImageResource(R.drawable.ic_flag)
        view.setOnClickListener {
            val nextLanguage = this.getNextLocale()
            onFlagClick(nextLanguage)
        }
    }

    // Cycles to the locale after the current one, wrapping around to the first
    private fun getNextLocale(): String {
        var currentLocaleIndex = BuildConfig.LOCALES.indexOfFirst { it == Locale.getDefault().getLanguage() }.takeIf { it >= 0 }
        // A language missing from the list counts as index 0, so it moves to the second entry.
        // With locales en and fr and current fr, the index is 1 + 1 = 2, which the check below
        // wraps to 0, so en is returned.
        currentLocaleIndex=(currentLocaleIndex?:0).plus(1)
        if (currentLocaleIndex?:0 >= BuildConfig.LOCALES.size)
            currentLocaleIndex = 0
        return  BuildConfig.LOCALES[currentLocaleIndex?:0]

    }
}
