package com.evvirix.adnavplayer.runtime

import com.evvirix.adnavplayer.playback.ScreenStatusPolicy
import java.io.IOException
import okhttp3.Interceptor

/**
 * Aggregation of the signals behind [ScreenStatusPolicy]; the network
 * interceptor and the live playback state feed the same tracker from
 * different threads.
 *
 * The OkHttp [interceptor] records the time of the latest successful
 * response, and the time and reason of the latest network failure.
 */
object ScreenStatusTracker {
    @Volatile var lastOkMs = 0L
    @Volatile var lastFailMs = 0L
    @Volatile var failReason: String? = null

    @Volatile var downloadDone = 0
    @Volatile var downloadTotal = 0
    /** True while there is nothing scheduled to show. */
    @Volatile var noSchedule = false

    val interceptor: Interceptor = Interceptor { chain ->
        try {
            val response = chain.proceed(chain.request())
            // Any response counts as reachable, including HTTP error statuses. Only an IOException
            // counts as a failure.
            lastOkMs = System.currentTimeMillis()
            response
        } catch (e: IOException) {
            // The reason is written before the time, so a reader that sees the new lastFailMs also
            // sees its reason. Rethrown so the caller still fails.
            failReason = ScreenStatusPolicy.reasonOf(e)
            lastFailMs = System.currentTimeMillis()
            throw e
        }
    }
}
