package com.evvirix.adnavplayer.runtime

import android.content.Context
import android.util.Log
import com.evvirix.adnavplayer.data.ApiClient
import com.evvirix.adnavplayer.playback.FeedParser
import com.evvirix.adnavplayer.playback.FeedSnapshot
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Fetches + caches the freshest data feed ("snapshot") for ONE screen. The last cached
 * snapshot keeps serving while offline.
 *
 * ETag discipline: 304 = unchanged → keep serving cache. One repository PER SCREEN, scoped via
 * [forScreen]; null = the device's primary screen.
 */
class FeedRepository private constructor(context: Context, private val screenId: String?) {
    companion object {
        private const val TAG = "FeedRepository"
        private const val PREFS = "adnav_feeds"
        private const val FILE_NAME = "device-feeds.json"
        private const val KEY_ETAG = "etag"
        private const val KEY_FETCHED_AT = "fetched_at"

        /** Poll cadence for live feeds (5 min). */
        const val POLL_INTERVAL_MS = 5 * 60 * 1000L

        @Volatile private var instance: FeedRepository? = null
        /**
         * Guarded by synchronized(perScreen). One instance per screenId means one mutex per cache
         * file. Two instances for the same screen would race on the same file and prefs.
         */
        private val perScreen = HashMap<String, FeedRepository>()

        /** Primary screen's repository (null scope). */
        fun get(context: Context): FeedRepository =
            instance ?: synchronized(this) {
                instance ?: FeedRepository(context.applicationContext, null).also { instance = it }
            }

        /** A per-screen repository — its own cache file, ETag and fetched_at. */
        fun forScreen(context: Context, screenId: String): FeedRepository = synchronized(perScreen) {
            perScreen.getOrPut(screenId) { FeedRepository(context.applicationContext, screenId) }
        }
    }

    /** Per-screen cache keys: a second monitor's ETag/fetchedAt must never collide with the primary's. */
    private val suffix = screenId?.let { "_screen_" + it.replace(Regex("[^A-Za-z0-9_-]"), "_") }.orEmpty()
    /**
     * The suffix replaces unsafe characters: screen id "a/b" gives "device-feeds_screen_a_b.json",
     * so an id cannot add a path segment.
     */
    private val file = File(context.filesDir, if (screenId == null) FILE_NAME else "device-feeds$suffix.json")
    private val prefs = context.getSharedPreferences("$PREFS$suffix", Context.MODE_PRIVATE)
    // Single-flight per repository: concurrent refreshes for the same screen are serialized,
    // different screens don't block each other.
    private val mutex = Mutex()

    /**
     * Cold start serves whatever is on disk. If fetched_at was never committed, the file's
     * modification time stands in. Parse errors leave the snapshot null.
     */
    private val _snapshot = MutableStateFlow(
        try {
            if (file.exists()) FeedParser.parse(
                file.readText(),
                prefs.getLong(KEY_FETCHED_AT, file.lastModified()),
            ) else null
        } catch (e: Exception) {
            Log.w(TAG, "feed cache unreadable: ${e.message}")
            null
        }
    )
    val snapshot: StateFlow<FeedSnapshot?> = _snapshot.asStateFlow()

    sealed interface Result {
        data object Updated : Result
        data object Unchanged : Result

        /** 204 — no feeds; the cached snapshot has been cleared. */
        data object Cleared : Result
        data object Unauthorized : Result
        data class Failed(val message: String) : Result
    }

    /** Fetches for [screenId] (null = primary); errors come back as [Result.Failed]. */
    suspend fun refresh(accessToken: String): Result = mutex.withLock { withContext(Dispatchers.IO) {
        try {
            val authHeader = "Bearer $accessToken"
            // The ETag cache must not short-circuit an in-memory-empty snapshot to a forever-304.
            val etag = if (_snapshot.value != null) prefs.getString(KEY_ETAG, null) else null
            val response = ApiClient.deviceApi.getFeeds(authHeader, etag, screenId)
            val fetchedAt = System.currentTimeMillis()
            when (response.code()) {
                // Auth failures keep the cached file, ETag and snapshot as they are.
                401, 403 -> Result.Unauthorized
                200 -> {
                    val body = response.body()?.string().orEmpty()
                    // A 200 body that does not parse returns early. Cache, ETag and snapshot all
                    // stay untouched.
                    val parsed = FeedParser.parse(body, fetchedAt) ?: return@withContext Result.Failed("unparseable feed")
                    file.writeText(body) // cache first; commit metadata only after the bytes are down
                    prefs.edit()
                        .putString(KEY_ETAG, response.headers()["ETag"])
                        .putLong(KEY_FETCHED_AT, fetchedAt)
                        .apply()
                    _snapshot.value = parsed
                    Result.Updated
                }
                204 -> {
                    // No content → clear the cache so stale data isn't shown.
                    file.delete()
                    // Dropping the ETag makes the next request unconditional, so a later 200 can
                    // refill the empty cache.
                    prefs.edit().remove(KEY_ETAG).remove(KEY_FETCHED_AT).apply()
                    _snapshot.value = null
                    Result.Cleared
                }
                304 -> {
                    // Unchanged: re-stamp fetchedAt so the cached data counts as fresh.
                    prefs.edit().putLong(KEY_FETCHED_AT, fetchedAt).apply()
                    // This re-stamps only an existing snapshot. A null snapshot stays null.
                    _snapshot.value = _snapshot.value?.copy(fetchedAt = fetchedAt)
                    Result.Unchanged
                }
                else -> Result.Failed("HTTP ${response.code()}")
            }
        } catch (e: Exception) {
            // Offline / DNS / timeout: the on-disk snapshot keeps serving.
            Result.Failed(e.message ?: "network error")
        }
    } }
}
