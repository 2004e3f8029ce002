/*
 * Caches downsampled bitmaps per file path, and is safe to call from several coroutines at once
 * because both maps are concurrent. load runs on the IO dispatcher and first checks the failed set
 * and the file. It then reads the image bounds, asks ImageSampling for a sample size, and reuses
 * the cached entry if that entry is dense enough; otherwise it decodes and stores the result. peek
 * never touches disk and returns whatever entry exists. A failed path is never removed from the
 * failed set, so it stays null for this instance's lifetime.
 */
package com.evvirix.adnavplayer.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.evvirix.adnavplayer.playback.ImageSampling
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Image decode + downsample cache.
 *
 * Each file is decoded once per sample size and downsampled to the
 * requested display size; a cached bitmap is re-used when it is at
 * least as dense as a later request needs.
 */
class DecodedImageCache {

    /**
     * sampleSize records the inSampleSize used for the decode, so later requests can compare
     * density; a smaller value means more pixels.
     */
    private class Entry(val sampleSize: Int, val bitmap: ImageBitmap)

    /**
     * Holds one entry per path; two concurrent loads of the same path may both decode, and the
     * later write wins.
     */
    private val entries = ConcurrentHashMap<String, Entry>()

    /** Paths we already attempted to decode and failed on; later
     *  calls for them return null without touching the disk. */
    private val failed = ConcurrentHashMap.newKeySet<String>()

    /**
     * Synchronous fast path. Returns the cached bitmap if one exists
     * for [path] (regardless of which sample size it was decoded at),
     * or null on miss / decode failure.
     */
    fun peek(path: String): ImageBitmap? = entries[path]?.bitmap

    /**
     * Decode [path] downsampled to fit [reqWidth]×[reqHeight], caching
     * the result. Returns null if the file is missing, empty, corrupt,
     * or any other decode error occurs.
     */
    suspend fun load(path: String, reqWidth: Int, reqHeight: Int): ImageBitmap? =
        withContext(Dispatchers.IO) {
            // Already failed once — return null without touching the disk.
            if (path in failed) return@withContext null
            val file = File(path)
            // A zero-length file is treated as missing.
            if (!file.exists() || file.length() == 0L) {
                // Mark missing so subsequent calls short-circuit.
                failed.add(path)
                return@withContext null
            }
            try {
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // This bounds read runs even when a cached entry exists, so every load call
                // touches the file header.
                BitmapFactory.decodeFile(path, opts)
                val sample = ImageSampling.inSampleSize(
                    opts.outWidth, opts.outHeight, reqWidth, reqHeight,
                )

                // Re-use the cached bitmap if it was decoded at the
                // same or a smaller sampleSize (i.e. is at least as
                // dense as what the caller now wants). A larger cached
                // sample (lower quality) gets re-decoded.
                entries[path]?.let { existing ->
                    if (existing.sampleSize <= sample) return@withContext existing.bitmap
                }

                val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
                val bmp = BitmapFactory.decodeFile(path, decodeOpts)?.asImageBitmap()

                if (bmp == null) {
                    android.util.Log.w(TAG, "cannot decode ${file.name}")
                    failed.add(path)
                    return@withContext null
                }
                // Replaces any coarser entry, so peek afterwards returns the denser bitmap.
                entries[path] = Entry(sampleSize = sample, bitmap = bmp)
                bmp
            } catch (t: Throwable) {
                android.util.Log.w(TAG, "decode failed ${file.name}: ${t.message}")
                failed.add(path)
                null
            }
        }

    private companion object {
        const val TAG = "ImageWidget"
    }
}
