/*
 * Shows a web page in a WebView. The address comes from the "URL" intent extra, and the toolbar's
 * close icon calls the back handler, which finishes the activity.
 */
package com.selsalix.amara.ui.activity

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.selsalix.amara.R
import com.selsalix.amara.utilities.setup

class WebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        this.findViewById<Toolbar>(R.id.webviewToolbar).setNavigationIcon(R.drawable.ic_close)
        this.findViewById<Toolbar>(R.id.webviewToolbar).setNavigationOnClickListener { this.onBackPressed() }

        // If the extra is missing, url is null and no page is loaded, so the WebView stays empty.
        val url = intent.getStringExtra("URL")
        this.findViewById<WebView>(R.id.webview).setup()
        if (url != null) {
            this.findViewById<WebView>(R.id.webview).loadUrl(url)
        }

        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
    }

    /**
     * After the default back handling, finish closes this screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        this.finish()
    }

}
