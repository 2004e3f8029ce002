/*
 * Formats epoch milliseconds as UTC ISO-8601 timestamps and as device-local days, and uploads a
 * screenshot request with bearer auth. Each upload attempt closes the response bodies, returns -1
 * on network failure and rethrows cancellation; one retry follows a 401 when refresh reports
 * success.
 */
package com.evvirix.adnavplayer.capture

import android.util.Log

import com.evvirix.adnavplayer.data.ApiClient
import com.evvirix.adnavplayer.data.ScreenshotUploadRequest

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException

private const val TAG = "ProofShots"

/** ISO-8601 UTC с миллисекундами. */
fun isoUtcMs(epochMs: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        // A new formatter is built on each call, and UTC is set so the literal 'Z' is accurate.
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date(epochMs))

/** Локальный день устройства yyyy-MM-dd. */
fun localDay(epochMs: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(epochMs))

/**
 * upload с одним повтором при 401, если [refresh] обновил токен.
 * Возвращает HTTP-код или -1 при ошибке сети.
 */
suspend fun uploadScreenshot(request: ScreenshotUploadRequest, token: () -> String?, refresh: suspend () -> Boolean): Int {
    suspend fun once(): Int = try {
        // token() is read on each attempt, so the retry sends any refreshed token.
        val resp = ApiClient.screenshotApi.upload("Bearer ${token()}", request)
        resp.body()?.close()
        resp.errorBody()?.close()
        resp.code()
    } catch (e: CancellationException) {
        throw e        // cancel должен распространяться
    } catch (e: Exception) {
        Log.w(TAG, "upload: ${e.javaClass.simpleName}: ${e.message}")
        -1
    }

    val code = once()
    // A 401 followed by a successful refresh returns the second attempt's code, even if that is
    // 401 again; a failed refresh returns 401.
    return if (code == 401 && refresh()) once() else code
}
