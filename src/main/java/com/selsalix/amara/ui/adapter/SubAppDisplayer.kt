/*
 * Turns a card into an embedded web page for the sub-app. On bind it reads the saved login tokens,
 * builds the sub-app URL with the token and the device language as query parameters, and
 * configures the card's WebView to load it. If no tokens are stored, the WebView is left
 * untouched.
 */
package com.selsalix.amara.ui.adapter

import android.app.Activity
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.selsalix.amara.Config
import com.selsalix.amara.Preferences
import com.selsalix.amara.R
import com.selsalix.amara.utilities.ProgressInterface
import java.net.URLEncoder
import java.util.Locale

class SubAppDisplayer(val activity: Activity) : ItemDisplayer, ProgressInterface {
    override fun bind(view: View) {
        val tokensModel = Preferences.loginPref.getValue(view.context)

        tokensModel?.let {
            // The authorization is URL-encoded so it can sit in the query string. The encoded
            // value must be at least 7 characters long, or the substring call below throws.
            val encodedAuth: String = URLEncoder.encode(it.authorization, "UTF-8")
            // skip the leading 7 characters of the encoded authorization value
            val cutPrefix = encodedAuth.substring(7, encodedAuth.length)
            val token = "?token=$cutPrefix"
            val locale = "&language=${Locale.getDefault().language}"

            // Example: endpoint E with language "en" gives E?token=<trimmed value>&language=en.
            // The token part starts with '?', so the endpoint must not carry a query of its own.
            val subAppUrl = Config.subappEndpoint + token + locale
            // Only the endpoint and the language are logged; the token is left out.
            Log.d("subapp_url", Config.subappEndpoint + locale)

            view.findViewById<WebView>(R.id.webView).loadUrl(subAppUrl)
            view.findViewById<WebView>(R.id.webView).isVerticalScrollBarEnabled = true
            view.findViewById<WebView>(R.id.webView).isHorizontalScrollBarEnabled = true
            view.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
            view.findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true

            view.findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
                // Every link is loaded into this same WebView, and returning true keeps the system
                // from handling it elsewhere. A null URL loads nothing but is still reported as
                // handled.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    url?.let {
                        view?.loadUrl(it)
                    }
                    return true
                }
            }

            view.findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
                // Returning true marks each console message as handled once it has been logged.
                override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                    Log.d("ConsoleMessage", consoleMessage.message())
                    return true
                }
            }
        }
    }

    private fun subAppKeyDown(view: View, keyCode: Int) {
        view.findViewById<WebView>(R.id.webView).reload()
    }

    override fun show() {

    }

    override fun hide() {

    }

    override val viewType: ViewType
        get() = ViewType.SUBAPP
}
