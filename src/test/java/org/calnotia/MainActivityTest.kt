/*
 * Robolectric tests that start MainActivity from the package's launcher intent and check its
 * behaviour through the shadow of its WebView: window and page setup, the storage bridge, link
 * routing, back handling, lifecycle events, bundled asset serving and console logging. JUnit
 * builds a fresh instance for each test, so every test gets its own activity, already driven
 * through setup().
 */
package org.calnotia

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.lang.reflect.Proxy
import org.calnotia.storage.StorageInterface
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val page = "https://appassets.androidplatform.net/assets/www/index.html"
    /**
     * The activity's script is compared as exact text, so any change in its spacing or wording
     * fails these asserts.
     */
    private val blur = "(function() { window.dispatchEvent(new Event('blur')); })();"
    /**
     * The !! throws while the class is constructed if the manifest declares no launcher entry.
     */
    private val launch = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID)!!
    private val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.wb_webView)
    /**
     * The shadow records the last loaded URL, evaluated scripts with their callbacks, goBack calls
     * and registered interfaces.
     */
    private val web = shadowOf(webView)

    @Test
    fun startsFromLauncherIntoSecureWindowWithPage() {
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertEquals(page, web.lastLoadedUrl)
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled)
            assertFalse(allowFileAccess || allowContentAccess || allowFileAccessFromFileURLs
                    || allowUniversalAccessFromFileURLs)
        }
        assertTrue(web.getJavascriptInterface("ExternalStorage") is StorageInterface)
    }

    @Test
    fun pageStorageKeepsTheLastValueUntilRemoved() {
        val storage = web.getJavascriptInterface("ExternalStorage") as StorageInterface
        assertNull(storage.getItem("unknown"))
        storage.setItem("notes", "[\"first, longer\"]")
        // The second write replaces the first, and a value with quotes, commas and a newline comes
        // back unchanged.
        storage.setItem("notes", "[\"second\",\n2]")
        assertEquals("[\"second\",\n2]", storage.getItem("notes"))
        storage.removeItem("notes")
        assertNull(storage.getItem("notes"))
    }

    @Test
    fun httpLinksOpenInAnotherApp() {
        for (url in listOf("http://example.org/", "https://example.org/a")) {
            assertTrue(web.webViewClient.shouldOverrideUrlLoading(webView, url))
            // nextStartedActivity removes the intent it returns, so each pass sees only its own
            // link, and the null at the end shows that mailto started nothing.
            val sent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, sent.action)
            assertEquals(Uri.parse(url), sent.data)
        }
        // False lets the WebView load the link itself.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(webView, "mailto:a@example.org"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun backGoesBackThenBlursBeforeMovingTaskToBack() {
        // With history present, back only calls goBack and evaluates no script.
        web.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertNull(web.lastEvaluatedJavascript)
        web.setCanGoBack(false)
        activity.onBackPressed()
        assertEquals(blur, web.lastEvaluatedJavascript)
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        // The task moves back only once the blur script's callback runs, so the page handles blur
        // before it is hidden; the test runs that callback itself with null.
        web.lastEvaluatedJavascriptCallback.onReceiveValue(null)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun pageHearsReopenAfterStopAndBlurOnLeave() {
        controller.pause().stop().restart()
        assertEquals("(function() { window.dispatchEvent(new Event('reopen')); })();", web.lastEvaluatedJavascript)
        controller.resume().userLeaving()
        assertEquals(blur, web.lastEvaluatedJavascript)
    }

    @Test
    fun bothInterceptOverloadsServeBundledPageOnly() {
        // The proxy answers every method with the parsed Uri, which serves getUrl; a method with
        // another return type would fail its cast.
        fun request(url: String) = Proxy.newProxyInstance(javaClass.classLoader,
                arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) } as WebResourceRequest
        val client = web.webViewClient
        // Both the request-based and the String-based overloads must give the same answer.
        for (response in listOf(client.shouldInterceptRequest(webView, request(page)),
                client.shouldInterceptRequest(webView, page))) {
            assertEquals("text/html", response!!.mimeType)
            assertTrue(response.data.reader().readText().contains("ExternalStorage"))
        }
        // Same host but outside assets/www, so null lets the WebView load it normally.
        val outside = "https://appassets.androidplatform.net/other/index.html"
        assertNull(client.shouldInterceptRequest(webView, request(outside)))
        assertNull(client.shouldInterceptRequest(webView, outside))
    }

    @Test
    fun consoleMessagesAreLoggedVerbose() {
        val message = ConsoleMessage("hello", "index.html", 1, ConsoleMessage.MessageLevel.LOG)
        // Returning true marks the message as handled, and a LOG-level message must appear at
        // VERBOSE under the WebView tag.
        assertTrue(web.webChromeClient.onConsoleMessage(message))
        assertTrue(ShadowLog.getLogsForTag("WebView").any { it.type == Log.VERBOSE && it.msg == "hello" })
    }
}
