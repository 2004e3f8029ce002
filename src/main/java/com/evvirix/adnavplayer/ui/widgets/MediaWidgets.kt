/*
 * Composable widgets for a player layout: a news ticker, a paged table board, a web page and a
 * video stream, each configured by its own LayoutWidget variant. Each widget keeps its area
 * transparent while it has no content or has failed. The web and stream widgets build their native
 * object (WebView or ExoPlayer) in remember keyed on the URL, so a new URL yields a new object,
 * and the disposable effect keyed on that object takes over the old one. Small remembered state
 * flags (loaded, failed, ready) are shared with unshown listener and client classes and drive each
 * view's alpha. isAllowedWebUrl is a standalone HTTPS host check.
 */
package com.evvirix.adnavplayer.ui.widgets

import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.evvirix.adnavplayer.playback.LayoutWidget
import com.evvirix.adnavplayer.playback.NewsItem
import com.evvirix.adnavplayer.ui.TickerContent
import kotlinx.coroutines.delay

// === Правило empty-pixels ===
// Нет данных (заголовков нет, страница не загрузилась, сбой потока) →
// ПРОЗРАЧНЫЙ фрейм. Никаких сообщений об ошибках в кадре.
private const val TAG = "MediaWidgets"

// ── Новостная бегущая строка ───────────────
@Composable
fun NewsWidget(widget: LayoutWidget.News, items: List<NewsItem>) {
    // Recomputed only when the items list changes; at most the first 20 titles are joined, so
    // titles "A", "B", "C" give "A     •     B     •     C".
    val text = remember(items) {
        items.take(20).joinToString("     •     ") { it.title }
    }
    // Only a fully empty join is skipped; two blank titles still yield the separator and are
    // shown.
    if (text.isEmpty()) return   // нет заголовков — прозрачно
    TickerContent(
        text = text,
        color = androidx.compose.ui.graphics.Color(widget.textArgb),
        speedDpPerSec = widget.speed.dpPerSec
    )
}

// ── Табло: таблица с листанием страниц при переполнении.

@Composable
fun BoardWidget(widget: LayoutWidget.Board) {
    val fg = androidx.compose.ui.graphics.Color(widget.textArgb)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val wPx = constraints.maxWidth.toFloat()
        val hPx = constraints.maxHeight.toFloat()
        // Padding is 4% of the shorter side, e.g. a 1000×500 px box gives pad 20 px, innerW 960
        // and innerH 460.
        val pad = minOf(wPx, hPx) * 0.04f

        // Зоны: заголовок · шапка столбцов · таблица.
        val innerW = wPx - 2f * pad
        val innerH = hPx - 2f * pad
        // With innerH 460, a title takes 73.6 px, the column header 50.6 px and the table the
        // remaining 335.8 px; without a title the table gets the title's share.
        val titleH = if (widget.title != null) innerH * 0.16f else 0f
        val headerH = innerH * 0.11f
        val tableH = innerH - titleH - headerH

        // Строк на странице — по высоте таблицы, около 22dp на строку.
        val perPage = (tableH / (22f * density.density)).toInt().coerceIn(1, widget.rows.size)
        // At density 2 a row is about 44 px, so 335.8 px fits 7 rows; 17 rows then split into
        // pages of 7, 7 and 3.
        val pages = widget.rows.chunked(perPage)
        // Row height divides by perPage, not by the rows on the page, so a short last page keeps
        // the same row height and leaves blank space below.
        val rowH = tableH / perPage

        // Столбцы: ширина по самой длинной строке (колонка + клетки).
        val colW = widget.columns.indices.map { c ->
            (listOf(widget.columns[c]) + widget.rows.map { r -> r.getOrElse(c) { "" } })
                .maxOf { it.length } + 4f
        }.let { w ->
            val total = w.sum()
            // Each column's weight is the character length of its longest header or cell plus 4,
            // with missing cells counted as "". Weights are then scaled to fill innerW, e.g.
            // lengths 10 and 2 give weights 14 and 6, or 672 and 288 px of 960.
            w.map { it * innerW / total }
        }

        // The page survives recomposition and new rows, but a different widget id starts a fresh
        // state. The state object itself is handed to boardWidgetLoop, and `index` reads and
        // writes that same object.
        val page = remember(widget.id) { mutableIntStateOf(0) }
        var index by page
        // A change in page count cancels the running loop, sets the page back to 0 and starts a
        // new loop with the new pages.
        LaunchedEffect(pages.size) {
            index = 0
            boardWidgetLoop(pages, page)
        }

        // The column's padding equals pad, so its inner area matches the innerW and innerH the
        // zones were computed from.
        Column(Modifier.fillMaxSize().padding(with(density) { pad.toDp() })) {
            // Заголовок табло.
            if (widget.title != null) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(with(density) { titleH.toDp() })
                        .background(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.22f)),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Box(
                        Modifier.padding(horizontal = with(density) { (innerW * 0.02f).toDp() }),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The title must fit 94% of the inner width and 60% of the title band's
                        // height.
                        FitText(
                            text = widget.title,
                            color = fg,
                            maxWidthPx = innerW * 0.94f,
                            maxHeightPx = titleH * 0.6f,
                            weight = FontWeight.Bold
                        )
                    }
                }
            }

            // Шапка: названия столбцов.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(with(density) { headerH.toDp() }),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Header labels are uppercased, drawn at 70% alpha and fitted to 90% of their
                // column width and half the header height.
                widget.columns.forEachIndexed { ci, label ->
                    Box(
                        Modifier
                            .width(with(density) { colW[ci].toDp() })
                            .padding(horizontal = with(density) { (innerW * 0.01f).toDp() }),
                        contentAlignment = Alignment.TopStart
                    ) {
                        FitText(
                            text = label.uppercase(),
                            color = fg.copy(alpha = 0.7f),
                            maxWidthPx = colW[ci] * 0.9f,
                            maxHeightPx = headerH * 0.5f,
                            weight = FontWeight.SemiBold
                        )
                    }
                }
            }

            // Таблица: страница с фейдом между перелистываниями.
            AnimatedContent(
                targetState = index.coerceIn(0, pages.size - 1),
                label = "board-page",
                transitionSpec = { fadeIn() togetherWith fadeOut() }
            ) { page ->
                Column(Modifier) {
                    // The page index was clamped to the pages' range, so this lookup stays in
                    // bounds even if the index runs past the last page. Even rows get a 6% tint of
                    // the text colour as a stripe.
                    pages[page].forEachIndexed { ri, cells ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .height(with(density) { rowH.toDp() })
                                .background(
                                    if (ri % 2 == 0) fg.copy(alpha = 0.06f)
                                    else androidx.compose.ui.graphics.Color.Transparent
                                ),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Cells past the last column have no width and are not drawn.
                            cells.take(colW.size).forEachIndexed { ci, cell ->
                                Box(
                                    Modifier
                                        .width(with(density) { colW[ci].toDp() })
                                        .padding(horizontal = with(density) { (innerW * 0.01f).toDp() }),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    // The first column is drawn semi-bold as the row's key; other
                                    // cells are normal weight and fitted to 92% of their column.
                                    FitText(
                                        text = cell,
                                        color = fg,
                                        maxWidthPx = colW[ci] * 0.92f,
                                        maxHeightPx = rowH * 0.5f,
                                        weight = if (ci == 0) FontWeight.SemiBold else FontWeight.Normal
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// ── Веб-виджет: страница по URL с заданным масштабом viewport ──
@Composable
fun WebWidget(widget: LayoutWidget.Web) {
    // Both flags reset to false when the URL changes; they are passed to WebPageClient and decide
    // the alpha below, so the page stays invisible until it is loaded and has not failed.
    val loaded = remember(widget.url) { mutableStateOf(false) }
    val failed = remember(widget.url) { mutableStateOf(false) }

    val context = LocalContext.current
    // If construction throws, the error is logged and the widget composes nothing, leaving its
    // area transparent.
    val webView = remember(widget.url) {
        try { WebView(context) }
        catch (e: Exception) { Log.w(TAG, "WebView unavailable: ${e.message}"); null }
    }
    // Returning here registers no effects, so there is no refresh loop and nothing to dispose.
    if (webView == null) return

    // Освобождаем WebView при уходе из композиции.
    DisposableEffect(webView) {
        WebViewDisposable(webView)
    }

    // Периодическая перезагрузка страницы раз в refreshMin минут.
    LaunchedEffect(widget.url, widget.refreshMin) {
        // A refreshMin of zero or less turns off reloading; 5 gives a reload every 300000 ms. The
        // loop runs until the URL or refreshMin changes or the widget leaves composition.
        val mins = widget.refreshMin
        if (mins <= 0) return@LaunchedEffect
        while (true) {
            kotlinx.coroutines.delay(mins * 60_000L)
            // Clearing failed before each reload lets a page that failed earlier show again.
            // loaded is not cleared, so a page that loaded before stays visible during the reload.
            failed.value = false
            webView.reload()
        }
    }

    // Keyed on the WebView, so a new URL's view replaces the destroyed one in the layout.
    key(webView) { AndroidView(
        factory = {
            webView.apply {
                // White shows only once the view is visible, because alpha stays 0 until the page
                // has loaded.
                setBackgroundColor(android.graphics.Color.WHITE)
                setVerticalScrollBarEnabled(false)
                setHorizontalScrollBarEnabled(false)
                // Scripts and DOM storage are enabled for the page, while file and content access,
                // mixed content and script-opened windows are all disabled.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                settings.mediaPlaybackRequiresUserGesture = true  // без автозапуска медиа
                settings.setSupportMultipleWindows(false)
                settings.javaScriptCanOpenWindowsAutomatically = false
                // Overview mode and the wide viewport fit the page to the view, and
                // setInitialScale then applies zoomPct as a percentage.
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true
                // viewport: масштаб задаётся настройкой виджета
                settings.builtInZoomControls = false
                setInitialScale(widget.zoomPct)
                // Переходы только на хост виджета и его поддомены.
                webViewClient = WebPageClient(widget, loaded, failed)
                // Loading happens in the factory, so it runs once per WebView; later loads come
                // only from the refresh loop's reload.
                loadUrl(widget.url)
            }
        },
        modifier = Modifier
            .fillMaxSize()
            .alpha(if (loaded.value && !failed.value) 1f else 0f)
    ) }
}

// Только HTTPS и тот же хост или его поддомен.
fun isAllowedWebUrl(uri: Uri?, host: String): Boolean {
    // A null URI or one without a host is rejected. Only the URI's host is lowercased, so `host`
    // must already be lowercase.
    val h = uri?.host?.lowercase() ?: return false
    val scheme = uri.scheme?.lowercase()
    if (scheme != "https") return false
    return h == host || h.endsWith(".$host")
}

/**
 * Wait before each retry after a stream error.
 */
private const val STREAM_RETRY_MS = 30_000L

// ── Видеопоток (в том числе HLS .m3u8) ──────────
@Composable
fun StreamWidget(widget: LayoutWidget.Stream) {
    val context = LocalContext.current
    // Audio permission and muted are read only when the player is built, so later changes to
    // either take effect only with a new URL.
    val screenAudio = LocalScreenAudioAllowed.current
    // Правило empty-pixels: пока поток не готов или после сбоя — ПРОЗРАЧНЫЙ
    // фрейм, повтор позже. Сообщений об ошибке в кадре нет.
    val ready = remember(widget.url) { mutableStateOf(false) }
    // The count starts at 0; each increase restarts the loading effect below, which is how a retry
    // is triggered.
    val retryKey = remember(widget.url) { mutableIntStateOf(0) }

    val player = remember(widget.url) {
        ExoPlayer.Builder(context).build().apply {
            volume = if (widget.muted || !screenAudio) 0f else 1f
            repeatMode = Player.REPEAT_MODE_OFF
            // Поток запускается сразу после подготовки.
            playWhenReady = true
        }
    }

    // Слушатель состояния: готовность показывает кадр, ошибка запускает повтор.
    DisposableEffect(player) {
        // The listener receives both state objects, so it can show the frame and request a retry.
        val listener = StreamPlayerListener(ready, retryKey)
        player.addListener(listener)
        // The listener is removed and the player released when the player changes or the widget
        // leaves composition.
        StreamPlayerDisposable(player, listener)
    }

    // The first run (count 0) loads at once, while later runs wait 30 s first; after one error the
    // count becomes 1, and the stream is reloaded 30 s later.
    LaunchedEffect(player, retryKey.intValue) {
        // повтор после ошибки — с паузой
        if (retryKey.intValue > 0) delay(STREAM_RETRY_MS)
        val item = MediaItem.Builder().setUri(widget.url).apply {
            // The query is dropped before the extension check, so ".../live.m3u8?token=x" is
            // marked HLS; other URLs get no MIME type set on the item.
            val path = widget.url.substringBefore('?')
            if (path.endsWith(".m3u8", ignoreCase = true)) {
                setMimeType(MimeTypes.APPLICATION_M3U8)
            }
        }.build()
        // Each run sets the item, prepares and plays again, restarting the stream from scratch.
        player.setMediaItem(item)
        player.prepare()
        player.play()
    }

    // Разметка с TextureView, а не SurfaceView: иначе поток пробивает окно.
    AndroidView(
        factory = { ctx ->
            val view = LayoutInflater.from(ctx).inflate(
                com.evvirix.adnavplayer.R.layout.player_view_texture, null
            ) as PlayerView
            // Прозрачные подложка затвора и фон.
            view.setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
            view.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            view
        },
        // Binds the player after the factory and again when it changes, so a new URL's player is shown
        // by the same view.
        update = { view -> view.player = player },
        modifier = Modifier
            .fillMaxSize()
            .alpha(if (ready.value) 1f else 0f)
    )
}
