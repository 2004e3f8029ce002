/*
 * Captures the current activity window as a bitmap and turns it into a JPEG of limited size. grab
 * runs on the main thread. On API 26+ it tries PixelCopy first, and otherwise, or on failure,
 * draws the decor view and pastes TextureView contents over it. Scaling and encoding then run on
 * Dispatchers.Default. capture does grab, scale and encode in one go, while grabFrame returns a
 * scaled Frame with a FrameQuality rating so a caller can check it and then call encodeFrame or
 * release. Bitmaps handed to scaled or encode are recycled there, so callers must not reuse them.
 */
package com.evvirix.adnavplayer.capture

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.PixelCopy
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RequiresApi
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A screen frame: PixelCopy (API 26+), and when that fails, decorView.draw()
 * with the embedded TextureViews pasted in.
 */
object ScreenCapture {

    private const val TAG = "ScreenCapture"
    /**
     * When the PixelCopy callback does not arrive in time, pixelCopy yields null and grab falls
     * back to drawing the views.
     */
    private const val PIXEL_COPY_TIMEOUT_MS = 3000L
    /**
     * 409,600 bytes is 400 KB, the largest JPEG encode accepts.
     */
    private const val MAX_JPEG_BYTES = 409_600

    /** A finished JPEG frame. */
    class Shot(val jpeg: ByteArray, val width: Int, val height: Int, val source: String)

    /**
     * A raw frame before encoding, for the frame quality gate ([FrameQuality]).
     * The bitmap is already scaled down by [scaled].
     */
    class Frame(val bitmap: Bitmap, val source: String, val quality: FrameQuality.Candidate?)

    /**
     * Thrown when there is no window, the window has no size, view drawing fails, or the JPEG
     * stays over the limit.
     */
    class CaptureException(message: String) : Exception(message)

    /** Grab + scaled + JPEG (no gate). */
    suspend fun capture(activity: Activity): Shot {
        /**
         * grab reads the window and draws views, so it must run on the main thread.
         */
        val (raw, source) = withContext(Dispatchers.Main) { grab(activity) }
        return withContext(Dispatchers.Default) { encode(raw, source) }
    }

    /** Grab + frame rating ([FrameQuality]), for the gate before JPEG. */
    suspend fun grabFrame(activity: Activity): Frame {
        val (raw, source) = withContext(Dispatchers.Main) { grab(activity) }
        return withContext(Dispatchers.Default) {
            // scaled may recycle raw, so only the scaled bitmap is used from here on. For a
            // 640x360 result the pixel array holds 230,400 ints in row-major order.
            val scaled = scaled(raw)
            val pixels = IntArray(scaled.width * scaled.height)
            scaled.getPixels(pixels, 0, scaled.width, 0, 0, scaled.width, scaled.height)
            Frame(scaled, source, FrameQuality.evaluate(pixels, scaled.width, scaled.height))
        }
    }

    /** Frees the raw bitmap after the gate. */
    fun release(frame: Frame) { if (!frame.bitmap.isRecycled) frame.bitmap.recycle() }

    /** Encodes the frame as JPEG. */
    suspend fun encodeFrame(frame: Frame): Shot = withContext(Dispatchers.Default) {
        // encode recycles the bitmap it encodes, so a later release on this frame finds it
        // recycled and does nothing.
        encode(frame.bitmap, frame.source)
    }

    internal suspend fun grab(activity: Activity): Pair<Bitmap, String> {
        val window = activity.window ?: throw CaptureException("no window")
        val decor = window.decorView
        val w = decor.width
        val h = decor.height
        // Before the first layout the decor has zero size, and createBitmap would reject a zero
        // dimension.
        if (w <= 0 || h <= 0) throw CaptureException("window not laid out")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Three cases fall through to view drawing: a null result (timeout or a
                // non-success code), an exception, or an API level below 26.
                pixelCopy(activity, w, h)?.let { return it to "pixelcopy" }
            } catch (t: Throwable) {
                Log.w(TAG, "PixelCopy failed: ${t.message}")
            }
        }
        try {
            return drawWindow(decor, w, h) to "view"
        } catch (t: Throwable) {
            // The exception message is cut to 80 characters.
            throw CaptureException("view draw: ${t.javaClass.simpleName}: ${t.message?.take(80)}")
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private suspend fun pixelCopy(activity: Activity, w: Int, h: Int): Bitmap? {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // When the timeout cancels the suspension, a late callback sees cont.isActive false and
        // does not resume a second time.
        val result = withTimeoutOrNull(PIXEL_COPY_TIMEOUT_MS) {
            suspendCancellableCoroutine<Int> { cont ->
                try {
                    PixelCopy.request(
                        activity.window,
                        bitmap,
                        { code -> if (cont.isActive) cont.resume(code) },
                        Handler(Looper.getMainLooper())
                    )
                } catch (e: IllegalArgumentException) {
                    // -1 is not PixelCopy.SUCCESS, so the bitmap is recycled below and null is
                    // returned.
                    if (cont.isActive) cont.resume(-1)
                }
            }
        }
        // A timeout leaves result null, which is logged as "result=null".
        return if (result == PixelCopy.SUCCESS) bitmap else {
            bitmap.recycle()
            Log.w(TAG, "PixelCopy result=$result")
            null
        }
    }

    /**
     * Draws decorView on a black background, then pastes in the content of each
     * visible TextureView at its position in the window.
     */
    private fun drawWindow(decor: View, w: Int, h: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The black fill makes transparent parts of the window come out black.
        canvas.drawColor(Color.BLACK)
        decor.draw(canvas)

        val decorInWindow = IntArray(2)
        // Subtracting the decor's own window position makes each TextureView offset relative to
        // the bitmap origin.
        decor.getLocationInWindow(decorInWindow)
        val textureInWindow = IntArray(2)
        textureViews(decor).forEach { tv ->
            if (!tv.isShown || !tv.isAvailable || tv.width <= 0 || tv.height <= 0) return@forEach
            // If getBitmap throws, runCatching turns it into null and this view is skipped.
            runCatching { tv.getBitmap(tv.width, tv.height) }
                .getOrNull()?.let { frame ->
                    tv.getLocationInWindow(textureInWindow)
                    // The TextureView's position relative to decorView.
                    val tvX = textureInWindow[0] - decorInWindow[0]
                    val tvY = textureInWindow[1] - decorInWindow[1]
                    val paintBehind = backgroundColorBehind(tv)
                    // A merge is tried only when an opaque solid parent colour exists. Otherwise,
                    // or when the merge fails, the frame is drawn straight over everything already
                    // painted in that area.
                    val inserted = if (paintBehind != null)
                        mergeInto(bitmap, frame, tvX, tvY, paintBehind)
                    else false
                    if (!inserted) canvas.drawBitmap(frame, tvX.toFloat(), tvY.toFloat(), null)
                    // The frame copy is no longer needed once its pixels are in the window bitmap.
                    frame.recycle()
                }
        }

        return bitmap
    }

    /**
     * The background colour of the nearest parent with a [ColorDrawable]. Returns null when
     * there is no such parent or its colour is not fully opaque.
     */
    private fun backgroundColorBehind(v: View): Int? {
        var p = v.parent
        // The walk ends at the first parent that is not a View, which is the top of the view
        // hierarchy.
        while (p is View) {
            // Parents with a non-ColorDrawable background are passed over. The first ColorDrawable
            // decides the result, even when it is translucent.
            p.background?.let { bg ->
                if (bg is ColorDrawable) {
                    val c = bg.color
                    return if (Color.alpha(c) == 255) c else null
                }
            }
            p = p.parent
        }
        return null
    }

    /**
     * Merges the TextureView frame into the window bitmap where the two areas overlap,
     * using the background colour [paintBehind] as the key ([ShotQueuePolicy.mergeByKey]).
     * Returns false when the merge failed.
     */
    private fun mergeInto(dst: Bitmap, frame: Bitmap, x: Int, y: Int, paintBehind: Int): Boolean {
        return try {
            val x0 = x.coerceAtLeast(0)
            val y0 = y.coerceAtLeast(0)
            val x1 = (x + frame.width).coerceAtMost(dst.width)
            val y1 = (y + frame.height).coerceAtMost(dst.height)
            // Clipping example: x=-10, frame width 100, dst width 50 gives x0=0 and x1=50, so
            // w=50, and the frame is read from column 10. No overlap returns true, so nothing is
            // drawn for this view.
            if (x1 <= x0 || y1 <= y0) return true
            val w = x1 - x0
            val h = y1 - y0
            val dstPx = IntArray(w * h)
            val frmPx = IntArray(w * h)
            dst.getPixels(dstPx, 0, w, x0, y0, w, h)
            frame.getPixels(frmPx, 0, w, x0 - x, y0 - y, w, h)
            // The merged pixels are read back from dstPx and written into the window bitmap.
            ShotQueuePolicy.mergeByKey(dstPx, frmPx, paintBehind)
            dst.setPixels(dstPx, 0, w, x0, y0, w, h)
            true
        } catch (t: Throwable) {
            Log.w(TAG, "merge failed: ${t.message}")
            false
        }
    }

    /**
     * Depth-first walk that includes the root, listing TextureViews in drawing order.
     */
    private fun textureViews(root: View): List<TextureView> {
        val out = mutableListOf<TextureView>()
        fun walk(v: View) {
            if (v is TextureView) out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    internal fun scaled(src: Bitmap): Bitmap {
        val (w, h) = ShotQueuePolicy.targetSize(src.width, src.height)
        // The same bitmap is returned when no resize is needed. Otherwise the source is recycled,
        // so it must not be used after this call.
        if (w == src.width && h == src.height) return src
        // createScaledBitmap can return the source itself, and this check keeps that result from
        // being recycled.
        return Bitmap.createScaledBitmap(src, w, h, true).also { if (it != src) src.recycle() }
    }

    internal fun encode(src: Bitmap, source: String): Shot {
        val scaled = scaled(src)
        try {
            // Lowers the JPEG quality by 15 (75, 60, 45, 30) until the frame fits the limit.
            var quality = 75
            while (true) {
                val out = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
                val bytes = out.toByteArray()
                // At quality 30, 30-15 is below 30, so the loop stops after at most four
                // compressions and throws if the JPEG is still over 400 KB.
                if (bytes.size <= MAX_JPEG_BYTES || quality - 15 < 30) {
                    if (bytes.size > MAX_JPEG_BYTES)
                        throw CaptureException("too big: ${bytes.size / 1024} KB")
                    return Shot(bytes, scaled.width, scaled.height, source)
                }
                quality -= 15
            }
        } finally {
            // Runs on success and on exception. When scaled returned its input, this recycles the
            // caller's bitmap.
            scaled.recycle()
        }
    }
}
