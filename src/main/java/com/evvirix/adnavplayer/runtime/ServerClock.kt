package com.evvirix.adnavplayer.runtime

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import okhttp3.Interceptor

/**
 * Keeps a device-to-server time offset learned from HTTP `Date` response headers,
 * so that time can be taken from the server clock instead of the device clock.
 */
object ServerClock {
    @Volatile var offsetMs = 0L
        private set
    @Volatile var synced = false
        private set

    /** Current estimate of the server clock, in epoch millis. */
    fun now(): Long = System.currentTimeMillis() + offsetMs

    val interceptor: Interceptor = Interceptor { chain ->
        val sentAt = System.currentTimeMillis()
        val response = chain.proceed(chain.request())
        val receivedAt = System.currentTimeMillis()
        val dateHeader = response.header("Date")
        // A missing or unparseable Date header leaves offsetMs and synced unchanged.
        if (dateHeader != null) {
            val serverTime = parseHttpDate(dateHeader)
            if (serverTime != null) {
                // Server time is compared with the midpoint of the request round trip.
                val sampleOffset = serverTime - (sentAt + receivedAt) / 2
                val offset = ClockSync.nextOffset(offsetMs, synced, sampleOffset)
                if (offset != offsetMs) {
                    Log.i("ServerClock", "offset $offsetMs → $offset ms (server − device ≈ $sampleOffset ms)")
                }
                offsetMs = offset
                synced = true
            }
        }
        response
    }

    fun parseHttpDate(raw: String): Long? = try {
        // A new format is built per call because SimpleDateFormat is not thread-safe and requests
        // may run on several threads. Locale.US keeps the English day and month names parseable.
        val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
        format.timeZone = TimeZone.getTimeZone("GMT")
        format.parse(raw)?.time
    } catch (e: Exception) {
        null
    }
}
