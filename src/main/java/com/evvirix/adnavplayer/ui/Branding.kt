/*
 * Shows the brand-mark image in Compose, preferring an owner-supplied logo file over the bundled
 * drawable. The composable starts one load on OwnerLogoStore and observes its path state. It
 * decodes through decodeLogo only when that path changes. decodeLogo reads the image bounds first
 * to pick a power-of-two sample size, then decodes at that size; any failure yields null, which
 * routes rendering to the bundled image.
 */
package com.evvirix.adnavplayer.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.evvirix.adnavplayer.R
import com.evvirix.adnavplayer.runtime.OwnerLogoStore

/** Aspect ratio (width / height) of res/drawable/evvirix_logo. */
private const val LOGO_ASPECT = 4.931193f

/**
 * Brand-mark image. Two paths:
 *
 *  1. Bundled fallback — `R.drawable.evvirix_logo`, shown at the
 *     bundled logo's aspect ratio.
 *  2. Owner-uploaded override — whatever path [OwnerLogoStore] reports.
 *     Decoded bitmap is downsampled by powers of two while a side stays at
 *     or above 1024 px, and its height is capped at 0.6 × the width.
 *
 * Sizing: pass the desired width via [widthDp].
 */
@Composable
fun EvvirixLogo(modifier: Modifier = Modifier, widthDp: Int = 220) {
    val ctx = LocalContext.current
    // Trigger a load of the owner-uploaded logo.
    LaunchedEffect(Unit) { OwnerLogoStore.load(ctx) }
    val path by OwnerLogoStore.path.collectAsState()
    // Keyed on path, so a recomposition with the same path reuses the bitmap; a null path or a
    // failed decode both leave custom null.
    val custom = remember(path) { path?.let { decodeLogo(it) } }

    if (custom != null) {
        // Width is fixed and height may shrink up to 0.6 × width, e.g. 220 dp wide allows at most
        // 132 dp tall; Fit keeps the bitmap's own proportions inside that box.
        Image(
            bitmap = custom,
            contentDescription = null,
            modifier = modifier
                .width(widthDp.dp)
                .heightIn(max = (widthDp * 0.6f).dp),
            contentScale = ContentScale.Fit,
        )
    } else {
        // Height comes from the aspect ratio, e.g. 220 dp wide gives about 44.6 dp tall.
        Image(
            painter = painterResource(R.drawable.evvirix_logo),
            contentDescription = "EVVIRIX",
            modifier = modifier
                .width(widthDp.dp)
                .aspectRatio(LOGO_ASPECT),
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Decode a logo file into a [ImageBitmap], downsampled to keep memory
 * reasonable. Returns null on any I/O or decode error — the composable
 * falls back to the bundled drawable in that case.
 */
fun decodeLogo(path: String, maxPx: Int = 1024): ImageBitmap? {
    return runCatching {
        // First pass: read just the dimensions to compute inSampleSize.
        val pre = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // If this bounds read fails, outWidth and outHeight stay negative, the loop never runs and
        // sample stays 1.
        BitmapFactory.decodeFile(path, pre)
        var sample = 1
        // Doubles sample while halving once more would still leave a side at or above maxPx, e.g.
        // 3000×2000 with maxPx 1024 stops at sample 2 and decodes 1500×1000.
        while ((pre.outWidth / (sample * 2)) >= maxPx ||
               (pre.outHeight / (sample * 2)) >= maxPx) sample *= 2

        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        // A null decode result becomes a null return, the same as a thrown error.
        BitmapFactory.decodeFile(path, opts)?.asImageBitmap()
    }.getOrNull()
}
