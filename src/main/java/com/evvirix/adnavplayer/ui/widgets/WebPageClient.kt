package com.evvirix.adnavplayer.ui.widgets

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import com.evvirix.adnavplayer.playback.LayoutWidget

/** Подстраховка жёсткого домена: навигацию вне [LayoutWidget.Web.host] не стартуем, а уже начатую останавливаем. */
internal class WebPageClient(
	private val widget: LayoutWidget.Web,
	private val ready: MutableState<Boolean>,
	private val failed: MutableState<Boolean>,
) : WebViewClient() {

	/**
	 * Returning true cancels the navigation, so only URLs that pass isAllowedWebUrl go ahead.
	 */
	override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
		!isAllowedWebUrl(request.url, widget.host)

	override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
		// Loads that never reach shouldOverrideUrlLoading are caught here once started. A null url
		// is let through.
		if (url != null && !isAllowedWebUrl(Uri.parse(url), widget.host)) view.stopLoading()
	}

	override fun onPageFinished(view: WebView, url: String?) {
		ready.value = true
	}

	override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
		// Subresource errors are ignored. Only a main-frame failure marks the widget failed.
		if (request.isForMainFrame) failed.value = true
	}

	override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
		// Cancelling stops the load, and the frame stays transparent.
		handler.cancel()   // ошибки TLS не пропускаем
		failed.value = true
	}
}
