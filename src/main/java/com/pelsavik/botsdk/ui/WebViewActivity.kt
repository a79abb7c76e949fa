/*
 * Shows one web page in a WebView. The page address comes in as an intent string extra, and the
 * view is set up for scripts, DOM storage and multiple windows. A progress bar is shown when each
 * page starts loading and hidden when it finishes.
 */
package com.pelsavik.botsdk.ui

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.pelsavik.botsdk.R
import com.pelsavik.botsdk.util.hideView
import com.pelsavik.botsdk.util.showView

class WebViewActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_web_view);
    // The extra's key is the text of the string resource R.string.url, so the launching code must
    // use that same text. A missing extra gives null.
    val url = intent.getStringExtra(getString(R.string.url))
    findViewById<WebView>(R.id.web_view_pelsavik).apply {
      settings.apply {
        allowFileAccess = true
        javaScriptEnabled = true
        domStorageEnabled = true
        // A wide viewport with overview mode lays out the page at its own declared width, then
        // zooms out so the page fits the screen.
        useWideViewPort = true
        loadWithOverviewMode = true
        javaScriptCanOpenWindowsAutomatically = true
        setSupportMultipleWindows(true);
      }
    }
    // This block acts on the same WebView as the block above. The client is set before loadUrl
    // below, so the first page's start and finish reach the progress bar.
    findViewById<WebView>(R.id.web_view_pelsavik).apply {
      webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
          // The progress bar is found through the activity on every callback, because `this`
          // inside the object refers to the WebViewClient.
          this@WebViewActivity.findViewById<ProgressBar>(R.id.pb_web_view).hideView()
          super.onPageFinished(view, url)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
          this@WebViewActivity.findViewById<ProgressBar>(R.id.pb_web_view).showView()
          super.onPageStarted(view, url, favicon)
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
          // Proceed only when no certificate error is reported
          if (error.primaryError == -1) {
            handler.proceed()
          } else {
            handler.cancel()
          }
        }
      }
    }

    // A null url leaves the WebView empty while the activity stays open.
    url?.let {
      findViewById<WebView>(R.id.web_view_pelsavik).loadUrl(it)
    }
  }
}
