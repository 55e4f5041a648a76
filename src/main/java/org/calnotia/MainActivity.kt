/*
 * Hosts one WebView that shows a web page bundled in the app's assets, gives the page's scripts
 * file storage, and passes lifecycle changes to the page as window events. onCreate sets the
 * layout and window flag, then webViewSetup wires asset serving, the storage bridge, link handling
 * and console logging before loading the page. Back press walks the WebView history first. When
 * the history is empty, it sends 'blur' and moves the task to the background. Leaving the app also
 * sends 'blur', and returning after a stop sends 'reopen'.
 */
package org.calnotia

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewAssetLoader
import org.calnotia.storage.StorageInterface

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE)
        webViewSetup()

    }


    override fun onBackPressed() {

        if (findViewById<WebView>(R.id.wb_webView).canGoBack())
            findViewById<WebView>(R.id.wb_webView).goBack()
        else {
            // moveTaskToBack runs in the script's result callback, so the page's blur handlers run
            // before the task goes to the background; the activity is not finished.
            findViewById<WebView>(R.id.wb_webView).evaluateJavascript("(function() { window.dispatchEvent(new Event('blur')); })();")  {
                moveTaskToBack(true)
            }
        }


    }



    override fun onRestart() {
        super.onRestart()

        // onRestart is not called on first creation, so 'reopen' fires only when returning after
        // the activity was stopped.
        findViewById<WebView>(R.id.wb_webView).evaluateJavascript("(function() { window.dispatchEvent(new Event('reopen')); })();")  {
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()

        findViewById<WebView>(R.id.wb_webView).evaluateJavascript("(function() { window.dispatchEvent(new Event('blur')); })();")  {
            }
    }

/*

WEBVIEW AND JS

 */

    private fun webViewSetup() {




        // Paths under /assets/ on the loader's default domain are served from the APK's assets
        // folder, so the URL loaded at the end maps to assets/www/index.html.
        val assetLoader = WebViewAssetLoader.Builder().addPathHandler(
                "/assets/",
                WebViewAssetLoader.AssetsPathHandler(this)
        ).build()
        // Page scripts reach StorageInterface as window.ExternalStorage; it is added before
        // loadUrl so the page sees it on load.
        findViewById<WebView>(R.id.wb_webView).addJavascriptInterface(StorageInterface(this), "ExternalStorage")
        findViewById<WebView>(R.id.wb_webView).webViewClient = object : WebViewClient() {



            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)

            override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest
            ): WebResourceResponse? {
                // Unmatched paths give null, which lets the WebView load them itself.
                return assetLoader.shouldInterceptRequest(request.url)
            }



            @Suppress("deprecation")
            override fun shouldInterceptRequest(
                    view: WebView,
                    request: String
            ): WebResourceResponse? {
                // Older overload that receives the URL as a string, parsed before handing it to
                // the same loader.
                return assetLoader.shouldInterceptRequest(Uri.parse(request))
            }

            // Navigations to http or https URLs are sent to an external app through ACTION_VIEW
            // and return true so the WebView skips them; null or other schemes return false and
            // load in place.
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                return when {
                    url != null && (url.startsWith("http://") || url.startsWith("https://")) -> {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        view.context.startActivity(intent)
                        true
                    }

                    else -> false
                }
            }
        }
        // Page console output goes to the log.
        findViewById<WebView>(R.id.wb_webView).webChromeClient = object : WebChromeClient() {

            // Only the message text is logged, without source or level; returning true marks it
            // handled.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.v(
                        "WebView",
                        consoleMessage.message()
                )
                return true
            }

        }
        // File and content URL access stay off; the page gets its files only through the asset
        // loader. DOM storage is on, so the page's own localStorage works as well.
        findViewById<WebView>(R.id.wb_webView).settings.run {
            javaScriptEnabled = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            allowFileAccess = false
            allowContentAccess=false
            domStorageEnabled = true



        }
        findViewById<WebView>(R.id.wb_webView).loadUrl("https://appassets.androidplatform.net/assets/www/index.html")
    }


}
