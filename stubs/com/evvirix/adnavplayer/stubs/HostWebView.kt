/*
 * Host-side stand-in for the device's WebView engine. Under Robolectric a WebView records loadUrl
 * and loads nothing, so no page ever starts or finishes. load() fetches each WebView's requested
 * page for real (https through the stand-in's certificate, see HttpsPages) and, when it is served,
 * reports onPageStarted/onPageFinished to the view's WebViewClient as a device's engine would,
 * without drawing the page. Tests and the start runner call it; it is not part of the app.
 */
package com.evvirix.adnavplayer.stubs

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.net.HttpURLConnection
import java.net.URL
import java.util.WeakHashMap
import javax.net.ssl.HttpsURLConnection
import org.robolectric.Shadows.shadowOf

object HostWebView {
    private val loaded = WeakHashMap<WebView, String>()

    /** Loads the pages newly requested by WebViews under [root]; returns "url: HTTP code" for each. */
    fun load(root: View): List<String> {
        val out = mutableListOf<String>()
        for (view in webViews(root)) {
            val url = shadowOf(view).lastLoadedUrl ?: continue
            if (loaded[view] == url) continue
            loaded[view] = url
            val code = runCatching {
                val c = URL(url).openConnection() as HttpURLConnection
                if (c is HttpsURLConnection) c.sslSocketFactory = HttpsPages.clientContext.socketFactory
                c.connectTimeout = 5_000
                c.readTimeout = 5_000
                c.inputStream.use { it.readBytes() }
                c.responseCode
            }.getOrElse { -1 }
            out += "$url: HTTP $code"
            if (code != 200) continue
            val client = shadowOf(view).webViewClient ?: continue
            client.onPageStarted(view, url, null)
            client.onPageFinished(view, url)
        }
        return out
    }

    private fun webViews(v: View): List<WebView> = when (v) {
        is WebView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) }
        else -> emptyList()
    }
}
