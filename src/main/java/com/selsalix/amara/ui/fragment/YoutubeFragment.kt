/*
 * Shows a tutorial video in a WebView, chosen by a LoginTutorial passed as an argument.
 * getInstance stores the enum's name, onCreate turns it back into the constant, and onViewCreated
 * loads its URL. The screen is set to full screen each time the fragment resumes.
 */
package com.selsalix.amara.ui.fragment

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import com.selsalix.amara.R
import com.selsalix.amara.utilities.LoginTutorial
import com.selsalix.amara.utilities.setup
import java.util.Locale

class YoutubeFragment : BaseFragment() {
    companion object {
        private const val KEY_TUTORIAL = "tutorial"

        /**
         * Stores the tutorial by name so it survives in the arguments bundle; onCreate restores it
         * with valueOf.
         */
        fun getInstance(type: LoginTutorial): YoutubeFragment {
            val fragment = YoutubeFragment()
            val bundle = Bundle()
            bundle.putString(KEY_TUTORIAL, type.name)
            fragment.arguments = bundle
            return fragment
        }
    }

    private var type: LoginTutorial? = null
    override val layoutId = R.layout.fragment_youtube

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no tutorial argument, type stays null and onViewCreated loads nothing.
        arguments!!.getString(KEY_TUTORIAL)?.let {
            type = LoginTutorial.valueOf(it)
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Plays the chosen tutorial's video.
        type?.let { view.findViewById<WebView>(R.id.youtubeWebView).apply { setup() }.loadUrl(it.url) }
    }

    override fun onResume() {
        super.onResume()
        val decorView = activity!!.window.decorView
        // Plain assignment replaces every other system UI flag with the full screen flag, and
        // nothing in this class clears it.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

    }

    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
    }
}
