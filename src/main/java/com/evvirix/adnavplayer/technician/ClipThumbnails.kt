/*
 * Produces small preview bitmaps for clip files by checking an in-memory LRU cache, then a JPEG
 * under the app cache directory, then decoding the clip itself. Keys come from
 * ThumbnailPolicy.cacheKey over path, size and modified time, so a file that changes on disk gets
 * a new key. A memory miss in load waits on one shared mutex. The disk and decoding work then runs
 * on the IO dispatcher, and keys that yield nothing are remembered so they are not tried again.
 * Still images are decoded with subsampling. Videos are sampled at candidate times, preferring a
 * frame that FrameQuality does not reject.
 */
package com.evvirix.adnavplayer.technician

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Build
import android.util.Log
import android.util.LruCache
import com.evvirix.adnavplayer.capture.FrameQuality
import com.evvirix.adnavplayer.playback.ImageSampling
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Small preview frames for clip files. */
object ClipThumbnails {
    private const val TAG = "TechnicianWindow"
    private const val DIR  = "tech_thumbs"

    /**
     * The size 48 counts entries, since sizeOf is not overridden, so up to 48 bitmaps are held
     * whatever their pixel size.
     */
    private val memory = LruCache<String, Bitmap>(48)
    /**
     * Entries are never removed, so a failed key stays blocked while this object lives.
     */
    private val failed = HashSet<String>()   // don't retry files that won't give a frame
    private val oneAtATime = Mutex()         // one load at a time

    /** Synchronous memory-only read. */
    fun cached(path: String, sizeBytes: Long, modifiedMs: Long): Bitmap? =
        memory.get(ThumbnailPolicy.cacheKey(path, sizeBytes, modifiedMs))

    /**
     * Memory -> disk -> extract. Extraction failures give null rather than
     * an exception.
     */
    suspend fun load(context: Context, path: String, sizeBytes: Long, modifiedMs: Long): Bitmap? {
        val key = ThumbnailPolicy.cacheKey(path, sizeBytes, modifiedMs)
        // A hit returns here without touching the mutex.
        memory.get(key)?.let { return it }
        val app = context.applicationContext

        // The lock is held across the IO work, so concurrent misses for different files are served
        // one after another.
        return oneAtATime.withLock {
            // Someone may have loaded it while we waited for the lock.
            memory.get(key)?.let { return@withLock it }
            if (synchronized(failed) { key in failed }) return@withLock null

            val bmp = withContext(Dispatchers.IO) {
                try {
                    val dir = File(app.cacheDir, DIR)
                    val file = File(dir, "$key.jpg")
                    // A disk hit skips extraction; a freshly extracted frame is saved to disk
                    // before it is put in memory.
                    readDisk(file) ?: extract(path)?.also { writeDisk(file, it) }
                } catch (e: Exception) {
                    Log.w(TAG, "thumbnail failed for ${path.substringAfterLast('/')}: ${e.message}")
                    null
                } catch (_: OutOfMemoryError) {
                    null
                }
            }

            // A null result, whether from an exception or from no usable frame, marks the key as
            // failed.
            if (bmp != null) memory.put(key, bmp) else synchronized(failed) { failed.add(key) }
            bmp
        }
    }

    private fun readDisk(file: File): Bitmap? {
        // A missing or empty file counts as a miss, so extraction runs instead.
        if (!file.isFile || file.length() <= 0L) return null
        return BitmapFactory.decodeFile(file.path)
    }

    private fun writeDisk(file: File, bitmap: Bitmap) {
        val dir = file.parentFile ?: return
        dir.mkdirs()
        // Writing to a .part sibling and then renaming keeps readDisk from decoding a half-written
        // JPEG under the final name.
        val tmp = File(dir, "${file.name}.part")
        tmp.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        if (!tmp.renameTo(file)) tmp.delete()

        // Eviction runs after each write over every name in the directory, .part files included.
        dir.listFiles()?.let { files ->
            for (dead in ThumbnailPolicy.toEvict(files.map { it.name to it.lastModified() })) {
                File(dir, dead).delete()
            }
        }
    }

    // ── extraction ───────────────────────────────────────────────────────

    private fun extract(path: String): Bitmap? =
        if (FrameQuality.isStillImage(path)) extractImage(path) else extractVideo(path)

    private fun extractImage(path: String): Bitmap? {
        // This pass reads only the dimensions; a non-positive size means the file cannot be
        // decoded.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        val opts = BitmapFactory.Options().apply {
            // Subsampling lowers decode memory, and shrink then caps the long edge exactly.
            inSampleSize = ImageSampling.inSampleSize(
                bounds.outWidth, bounds.outHeight,
                ThumbnailPolicy.MAX_SIDE_PX, ThumbnailPolicy.MAX_SIDE_PX,
            )
        }
        val raw = BitmapFactory.decodeFile(path, opts) ?: return null
        return shrink(raw)
    }

    private fun extractVideo(path: String): Bitmap? {
        val r = MediaMetadataRetriever()
        try {
            r.setDataSource(path)
            // The duration is null when the metadata is missing or not numeric.
            val durationMs = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            var fallback: Bitmap? = null
            for (ts in ThumbnailPolicy.candidateTimesMs(durationMs)) {
                val frame = frameAt(r, ts) ?: continue
                val shrunk = shrink(frame)
                if (!isBlank(shrunk)) return shrunk
                if (fallback == null) fallback = shrunk   // a black frame beats no frame
            }
            return fallback
        } finally {
            // Release errors are swallowed so they cannot replace the returned bitmap or an
            // exception already in flight.
            try { r.release() } catch (_: Exception) {}
        }
    }

    private fun frameAt(r: MediaMetadataRetriever, timeMs: Long): Bitmap? {
        val us = timeMs * 1000L
        // From API 27 the retriever scales into the MAX_SIDE_PX box; on older versions shrink does
        // that afterwards.
        return if (Build.VERSION.SDK_INT >= 27) {
            r.getScaledFrameAtTime(
                us,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                ThumbnailPolicy.MAX_SIDE_PX,
                ThumbnailPolicy.MAX_SIDE_PX,
            )
        } else {
            @Suppress("DEPRECATION") r.getFrameAtTime(us, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        }
    }

    private fun shrink(src: Bitmap): Bitmap {
        val longEdge = maxOf(src.width, src.height)
        if (longEdge <= ThumbnailPolicy.MAX_SIDE_PX) return src
        // For example, with a cap of 320 a 1920x1080 frame gives k = 1/6 and becomes 320x180.
        val k = ThumbnailPolicy.MAX_SIDE_PX.toFloat() / longEdge
        return Bitmap.createScaledBitmap(
            src,
            (src.width * k).toInt().coerceAtLeast(1),
            (src.height * k).toInt().coerceAtLeast(1),
            /* filter = */ true,
        )
    }

    private fun isBlank(bitmap: Bitmap): Boolean {
        // This copies every pixel as one int each, so the array holds width times height entries.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return FrameQuality.score(pixels, bitmap.width, bitmap.height) == null
    }
}
