/*
 * Shows the page from the "url" intent extra in a WebView, with a back button that closes the
 * screen. The companion start method puts that extra and launches the activity. onCreate reads the
 * extra, configures the WebView and shows a progress bar until a page finishes loading. Each
 * lifecycle callback looks up the WebView by id: onPause and onResume forward to it, and onDestroy
 * stops and destroys it. Each of these steps logs any Throwable instead of rethrowing it.
 */
package com.callevex.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.lime.video.player.R
import com.callevex.util.Logger

/**
 * 内嵌Web浏览器
 */
class WebviewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_browser)
        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }
        try {
            findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE

            // This is null when the activity is started without the extra; any Throwable from the
            // setup below is logged and the progress bar is hidden.
            val finalUrl = intent.getStringExtra("url")
            val webView = findViewById<WebView>(R.id.webView)
            webView.webChromeClient = WebChromeClient()

            webView.settings.apply {
                // The file-URL settings are only set on API 16 and up, where these setters exist;
                // both are turned off so that scripts in file pages get no wider file or
                // cross-origin access.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    this.allowUniversalAccessFromFileURLs = false
                    this.allowFileAccessFromFileURLs = false
                }

                this.javaScriptEnabled = true
                this.domStorageEnabled = true
                // This lets page scripts open windows through window.open without a user gesture.
                this.javaScriptCanOpenWindowsAutomatically = true
                // With overview mode and the wide viewport both off, the page is laid out at the
                // WebView's own width instead of being zoomed out to fit.
                this.loadWithOverviewMode = false
                this.useWideViewPort = false
            }
            webView.isVerticalScrollBarEnabled = false
            webView.isHorizontalScrollBarEnabled = false
            webView.settings.setSupportZoom(true)

            webView.settings.cacheMode = WebSettings.LOAD_DEFAULT

            webView.webViewClient = object : WebViewClient() {
                // Returning true tells the WebView the app handled the navigation, so followed
                // links stay in this WebView.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    // loaded here, so the WebView doesn't load it a second time
                    webView.loadUrl(url)
                    return true
                }

                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    try {
                        // This runs for every finished page; hiding a bar that is already gone has
                        // no effect.
                        findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    } catch (ignored: Throwable) {
                        Logger.log(ignored)
                    }

                }
            }
            webView.loadUrl(finalUrl)
        } catch (e: Throwable) {
            Logger.log(e)
            // Hides the bar so that a failed setup does not leave it spinning.
            findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Stops any in-flight load when the activity goes away, then frees the WebView.
            findViewById<WebView>(R.id.webView).stopLoading()
            findViewById<WebView>(R.id.webView).destroy()
        } catch (e: Throwable) {
            Logger.log(e)
        }
    }

    override fun onPause() {
        super.onPause()
        try {
            // Pauses the WebView's work while the activity is in the background; onResume below
            // resumes it.
            findViewById<WebView>(R.id.webView).onPause()
        } catch (e: Throwable) {
            Logger.log(e)
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            findViewById<WebView>(R.id.webView).onResume()
        } catch (e: Throwable) {
            Logger.log(e)
        }
    }

    companion object {

        /**
         * 启动Web浏览器
         */
        fun start(context: Context, url: String) {
            // This key must match the one onCreate reads.
            val intent = Intent(context, WebviewActivity::class.java)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }
    }
}
