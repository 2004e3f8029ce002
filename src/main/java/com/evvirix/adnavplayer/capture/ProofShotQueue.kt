/*
 * Keeps proof screenshots on disk until they can be uploaded, each stored as a JPEG plus a JSON
 * metadata file that share one id. enqueue writes a shot. drain reads the finished shots in the
 * order ShotQueuePolicy gives, turns each into a ScreenshotUploadRequest and passes it to the
 * caller's send function. Both hold the same Mutex and both prune against server time, so an
 * enqueue and a drain never interleave. A shot counts as queued only once its .json exists, and
 * other leftovers are deleted as orphans after an hour.
 */
package com.evvirix.adnavplayer.capture

import android.content.Context
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.evvirix.adnavplayer.data.ScreenshotUploadRequest
import com.evvirix.adnavplayer.runtime.ServerClock
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ProofShotQueue private constructor(context: Context) {

    private val dir = File(context.filesDir, "proof_shots")
    private val gson = Gson()
    private val lock = Mutex()

    data class Meta(
        @SerializedName("booking_id") val bookingId: String,
        @SerializedName("playlist_item_id") val playlistItemId: String?,
        @SerializedName("content_version_id") val contentVersionId: String?,
        @SerializedName("screen_id") val screenId: String?,
        @SerializedName("captured_at_ms") val capturedAtMs: Long,
        @SerializedName("width") val width: Int,
        @SerializedName("height") val height: Int,
    )

    /**
     * Failures are logged and swallowed, so the caller never learns that a shot was lost, and
     * pruning still runs afterwards.
     */
    suspend fun enqueue(meta: Meta, jpeg: ByteArray) = withContext(Dispatchers.IO) {
        lock.withLock {
            try {
                dir.mkdirs()
                // The capture time is embedded so entries() can read it back from the name, e.g.
                // capturedAtMs 1700000000000 gives shot-1700000000000-1a2b3c4d. The UUID slice
                // keeps two shots from the same millisecond apart.
                val id = "shot-${meta.capturedAtMs}-${UUID.randomUUID().toString().take(8)}"
                // The JPEG is written first, so by the time the .json appears its image is already
                // complete.
                File(dir, "$id.jpg").writeBytes(jpeg)
                // The .json is written under a temporary name and renamed so readers never see a partial file.
                val tmp = File(dir, "$id.json.part")
                tmp.writeText(gson.toJson(meta))
                if (!tmp.renameTo(File(dir, "$id.json"))) throw IOException("rename failed")
                Log.i("ProofShots", "queued $id booking ${meta.bookingId.takeLast(8)} ${jpeg.size / 1024} KB")
            } catch (e: Exception) {
                Log.w("ProofShots", "enqueue failed: ${e.message}")
            }
            pruneLocked(ServerClock.now())
        }
    }

    /**
     * This runs without the lock, and entries() may delete orphans as a side effect.
     */
    suspend fun size(): Int = withContext(Dispatchers.IO) { entries().size }

    /**
     * send returns a status code, and the returned string summarises the run for logging.
     */
    suspend fun drain(
        send: suspend (ScreenshotUploadRequest) -> Int,
    ): String = withContext(Dispatchers.IO) {
        lock.withLock {
            pruneLocked(ServerClock.now())
            var sent = 0
            var dropped = 0
            for (entry in ShotQueuePolicy.uploadOrder(entries().map { it.first })) {
                val meta = runCatching {
                    gson.fromJson(File(dir, "${entry.id}.json").readText(), Meta::class.java)
                }.getOrNull()
                val jpeg = runCatching { File(dir, "${entry.id}.jpg").readBytes() }.getOrNull()
                // Unreadable or empty shots can never be sent, so they are dropped.
                if (meta == null || jpeg == null || jpeg.isEmpty()) { remove(entry.id); dropped++; continue }
                val req = ScreenshotUploadRequest(
                    imageBase64 = Base64.encodeToString(jpeg, Base64.NO_WRAP),
                    kind = "proof",
                    capturedAt = isoUtcMs(meta.capturedAtMs),
                    width = meta.width,
                    height = meta.height,
                    screenId = meta.screenId,
                    bookingId = meta.bookingId,
                    playlistItemId = meta.playlistItemId,
                    contentVersionId = meta.contentVersionId,
                    clientRef = ShotQueuePolicy.clientRef(entry.id),
                )
                // Cancellation is rethrown so the coroutine actually stops. Any other exception
                // becomes code -1 and goes through verdict like a real status.
                val code = try { send(req) } catch (e: CancellationException) { throw e } catch (e: Exception) { -1 }
                when (ShotQueuePolicy.verdict(code)) {
                    ShotQueuePolicy.Verdict.DONE -> { remove(entry.id); sent++ }
                    ShotQueuePolicy.Verdict.DROP -> {
                        Log.w("ProofShots", "proof shot ${entry.id} rejected (422) — removed from queue")
                        remove(entry.id); dropped++
                    }
                    // Returning here leaves this shot and every later one on disk for the next
                    // drain.
                    ShotQueuePolicy.Verdict.RETRY_LATER ->
                        return@withLock "sent $sent, dropped $dropped, stopped on HTTP $code"
                }
            }
            "sent $sent, dropped $dropped"
        }
    }

    private fun entries(): List<Pair<ShotQueuePolicy.Entry, File>> {
        val files = dir.listFiles() ?: return emptyList()
        // This uses device time rather than ServerClock, because lastModified is also device time.
        val now = System.currentTimeMillis()
        val finishedIds = files
            .filter { it.name.endsWith(".json") }
            .map { it.name.removeSuffix(".json") }
            .toSet()
        // Files without a matching .json are deleted once they are older than ORPHAN_MS.
        files.forEach {
            if (it.name.substringBefore('.') !in finishedIds && now - it.lastModified() > ORPHAN_MS) it.delete()
        }
        return finishedIds.mapNotNull { id ->
            val ms = id.removePrefix("shot-").substringBefore('-').toLongOrNull() ?: return@mapNotNull null
            ShotQueuePolicy.Entry(id, ms) to File(dir, "$id.json")
        }
    }

    /**
     * Callers must already hold lock.
     */
    private fun pruneLocked(nowMs: Long) {
        val doomed = ShotQueuePolicy.toDelete(entries().map { it.first }, nowMs)
        if (doomed.isNotEmpty()) Log.i("ProofShots", "pruned ${doomed.size} old/extra proof shots")
        doomed.forEach { remove(it) }
    }

    private fun remove(id: String) {
        File(dir, "$id.json").delete()
        File(dir, "$id.jpg").delete()
    }

    companion object {
        /**
         * One hour in milliseconds.
         */
        private const val ORPHAN_MS = 60 * 60 * 1000L

        @Volatile private var instance: ProofShotQueue? = null

        /**
         * Double-checked locking on the volatile field. Only the application context is kept, so
         * the singleton does not hold on to an Activity.
         */
        fun get(context: Context): ProofShotQueue =
            instance ?: synchronized(this) {
                instance ?: ProofShotQueue(context.applicationContext).also { instance = it }
            }
    }
}
