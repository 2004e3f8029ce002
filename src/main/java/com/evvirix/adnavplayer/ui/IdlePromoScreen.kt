/*
 * Renders an idle-screen promotion as a centred stack: an optional owner logo, the headline lines,
 * a divider, the phone lines and an optional note. The logo path comes from OwnerLogoStore as
 * observed state and is decoded into a bitmap. The layout is computed in two passes.
 * IdlePromoLayout first builds a coarse geometry from the raw promo, then refits it with a
 * callback that measures text through an android Paint set to the same typefaces the Compose text
 * is drawn in. A per-minute counter drives a burn-in offset that shifts the whole stack.
 */
package com.evvirix.adnavplayer.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import com.evvirix.adnavplayer.playback.IdlePromo
import com.evvirix.adnavplayer.playback.IdlePromoLayout
import com.evvirix.adnavplayer.playback.PromoBlock
import com.evvirix.adnavplayer.runtime.OwnerLogoStore
import kotlinx.coroutines.delay

/** Maps the promo's font choice to a platform typeface, optionally bold. */
fun promoTypeface(font: IdlePromo.Font, bold: Boolean): Typeface {
    // The second create applies the bold or normal style to whichever base was picked, so SERIF
    // with bold true yields bold serif.
    val base = when (font) {
        IdlePromo.Font.SERIF -> Typeface.SERIF
        IdlePromo.Font.MONO -> Typeface.MONOSPACE
        IdlePromo.Font.CONDENSED -> Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        IdlePromo.Font.SANS -> Typeface.SANS_SERIF
    }
    return Typeface.create(base, if (bold) Typeface.BOLD else Typeface.NORMAL)
}

/**
 * Renders the [IdlePromo] centred on its background colour. Sizes and
 * positions come from [IdlePromoLayout], computed from the raw [IdlePromo],
 * so this is thin drawing code.
 */
@Composable
fun IdlePromoScreen(promo: IdlePromo, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on Unit, so the load runs once when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { OwnerLogoStore.load(context) }
    val logoPath by OwnerLogoStore.path.collectAsState()

    // Decode the logo only when its path or visibility changes.
    val logo = remember(logoPath, promo.showLogo) {
        // The !! is needed because Kotlin cannot smart-cast a delegated property after the null
        // check.
        if (!promo.showLogo || logoPath == null) null else decodeLogo(logoPath!!)
    }

    // Minute resolution is plenty for burn-in protection and means the composition
    // recomposes once a minute instead of once a frame.
    var minute by remember { mutableLongStateOf(System.currentTimeMillis() / 60_000L) }
    LaunchedEffect(Unit) {
        while (true) {
            // This waits until the next whole-minute boundary rather than a fixed minute. At
            // 90_500 ms it sleeps 60_000 - 30_500 = 29_500 ms, wakes at 120_000 and sets minute to
            // 2. The loop ends when the coroutine is cancelled as the screen leaves composition.
            delay(60_000L - (System.currentTimeMillis() % 60_000L))
            minute = System.currentTimeMillis() / 60_000L
        }
    }

    BoxWithConstraints(
        modifier = modifier.background(Color(promo.backgroundArgb)),
        contentAlignment = Alignment.Center,
    ) {
        val density = LocalDensity.current
        val widthPx = constraints.maxWidth.toFloat()
        val heightPx = constraints.maxHeight.toFloat()
        // With a zero or negative size, only the background is drawn.
        if (widthPx <= 0f || heightPx <= 0f) return@BoxWithConstraints

        val regular = remember(promo.font, promo.bold) { promoTypeface(promo.font, promo.bold) }
        // This typeface is always bold regardless of promo.bold. It is used for the phone text and
        // for any text the fit pass marks as strong.
        val heavy = remember(promo.font) { promoTypeface(promo.font, bold = true) }

        // Coarse layout from the raw promo, then refitted by measuring the text
        // with the typefaces it will be drawn in.
        val geometry = remember(promo, widthPx, heightPx, logo) {
            // This is width over height, for example 400x200 gives 2.0. It is null when there is
            // no logo.
            val logoAspect = logo?.let { it.width.toFloat() / it.height.toFloat() }
            val scratch = Paint(Paint.ANTI_ALIAS_FLAG)
            val coarse = IdlePromoLayout.compute(widthPx, heightPx, promo, logoAspect)
            IdlePromoLayout.fitToMeasure(coarse, widthPx) { text, sizePx, strong ->
                scratch.typeface = if (strong) heavy else regular
                scratch.textSize = sizePx
                scratch.measureText(text)
            }
        }

        // Shifts the whole stack by the per-minute burn-in offset.
        val (offsetX, offsetY) = IdlePromoLayout.burnInOffset(widthPx, heightPx, minute)
        // The lambda is remembered so the offset modifier keeps the same instance until the offset
        // values change.
        val burnInOffset: Density.() -> IntOffset = remember(offsetX, offsetY) {
            { IntOffset(offsetX, offsetY) }
        }

        // These wrap the platform typefaces as Compose font families, rebuilt only when the
        // typeface changes.
        val regularFamily = remember(regular) { FontFamily(regular) }
        val heavyFamily = remember(heavy) { FontFamily(heavy) }

        Column(
            modifier = Modifier.offset(burnInOffset),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val logoBlock = geometry.logo
            // The logo is drawn only when both a decoded bitmap and a layout block exist. The gap
            // after it is 1.4 times the normal gap, so a 20px gap gives 28px.
            if (logo != null && logoBlock != null) {
                Image(
                    bitmap = logo,
                    contentDescription = null,
                    modifier = Modifier.size(
                        px(density, logoBlock.widthPx),
                        px(density, logoBlock.heightPx),
                    ),
                    contentScale = ContentScale.Fit,
                )
                Spacer(Modifier.height(px(density, geometry.gapPx * 1.4f)))
            }

            PromoLines(geometry.headline, Color(promo.textArgb), regularFamily, promo.bold, geometry.lineHeight)

            Spacer(Modifier.height(px(density, geometry.gapPx)))
            // The corner radius equals the divider height, giving a pill shape tinted with the
            // phone colour.
            Box(
                Modifier
                    .width(px(density, geometry.divider.widthPx))
                    .height(px(density, geometry.divider.heightPx))
                    .clip(RoundedCornerShape(px(density, geometry.divider.heightPx)))
                    .background(Color(promo.phoneArgb)),
            )
            Spacer(Modifier.height(px(density, geometry.gapPx)))

            // The phone number is always bold.
            PromoLines(geometry.phone, Color(promo.phoneArgb), heavyFamily, true, geometry.lineHeight)

            val note = geometry.note
            if (note != null) {
                Spacer(Modifier.height(px(density, geometry.gapPx)))
                // The note uses the text colour at 78% alpha, so it reads as secondary to the
                // headline.
                PromoLines(note, Color(promo.textArgb).copy(alpha = 0.78f), regularFamily, promo.bold, geometry.lineHeight)
            }
        }
    }
}

// Converts a pixel value to Dp under the given density.
private fun px(density: Density, value: Float) = with(density) { value.toDp() }

/**
 * This draws each entry of block.lines as its own single-line Text with wrapping off, so line
 * breaks come only from the layout's split. Converting sizePx with toSp under the current density
 * divides by both density and font scale, so the drawn size is sizePx in pixels whatever the user
 * font scale. The line height is the size times the multiplier, for example 40px at 1.2 gives
 * 48px.
 */
@Composable
private fun PromoLines(
    block: PromoBlock,
    color: Color,
    family: FontFamily,
    bold: Boolean,
    lineHeight: Float,
) {
    val density = LocalDensity.current
    val style = TextStyle(
        color = color,
        fontSize = with(density) { block.sizePx.toSp() },
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        fontFamily = family,
        textAlign = TextAlign.Center,
        lineHeight = with(density) { (block.sizePx * lineHeight).toSp() },
        // No altered font metrics, no extra inter-line headroom: what the fit
        // pass measured against is exactly what gets drawn.
        platformStyle = PlatformTextStyle(includeFontPadding = false),
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Center,
            trim = LineHeightStyle.Trim.None,
        ),
    )
    // The lines are stacked from the top with no extra spacing, so the block height is the line
    // count times the line height.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        block.lines.forEach { line -> Text(text = line, softWrap = false, maxLines = 1, style = style) }
    }
}
