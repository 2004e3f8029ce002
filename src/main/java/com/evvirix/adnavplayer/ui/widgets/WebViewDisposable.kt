/*
 * Stops any page load and destroys the WebView when the Compose effect leaves, swallowing
 * exceptions from either call.
 */
package com.evvirix.adnavplayer.ui.widgets

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult

internal class WebViewDisposable(private val view: WebView) : DisposableEffectResult {

	override fun dispose() {
		try {
			view.stopLoading()
			view.destroy()
		} catch (_: Exception) {
		}
	}
}
