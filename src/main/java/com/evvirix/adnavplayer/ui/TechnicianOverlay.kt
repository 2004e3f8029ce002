/*
 * Builds the technician window for a Compose player: a gesture host that opens the window on a
 * corner triple tap and closes it after a timeout, a sortable list of downloaded clips with
 * thumbnails and file details, and the controls shown over a clip preview. TechnicianOverlay owns
 * the sort order and the last opened clip, and shows either the list or the preview controls
 * depending on whether a preview clip is set. ClipList reads file stats at once, then probes media
 * metadata in the background, re-sorting as results arrive. Every size is in canvas pixels and is
 * converted to dp or sp only at the point of use.
 */
package com.evvirix.adnavplayer.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.SystemClock
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import com.evvirix.adnavplayer.capture.FrameQuality
import com.evvirix.adnavplayer.technician.ClipFileInfo
import com.evvirix.adnavplayer.technician.ClipThumbnails
import com.evvirix.adnavplayer.technician.TechnicianClip
import com.evvirix.adnavplayer.technician.TechnicianClips
import com.evvirix.adnavplayer.technician.TechnicianMode
import com.evvirix.adnavplayer.technician.TechnicianSort
import com.evvirix.adnavplayer.technician.TechnicianTimeout
import com.evvirix.adnavplayer.technician.TripleTapDetector
import com.evvirix.adnavplayer.ui.theme.evvirixNeutral
import com.evvirix.adnavplayer.ui.theme.evvirixPrimary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private const val TAG = "TechnicianWindow"

/**
 * Техниковы жесты: тройной тап в левом нижнем углу ([cornerTapGesture]) открывает окно техника
 * ([TechnicianMode]), а открытое окно закрывает авто-таймаут.
 */
@Composable
fun TechnicianGestureHost(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Remembered so that taps counted across recompositions are not lost between the three
    // touches.
    val tripleTap = remember { TripleTapDetector() }

    val openedAt by TechnicianMode.openedAtElapsedMs.collectAsState()
    // Keyed on the open timestamp: reopening restarts the timer and cancels the earlier delay, and
    // a null value (window closed) leaves no timer running.
    LaunchedEffect(openedAt) {
        val opened = openedAt ?: return@LaunchedEffect
        // Waits only for what is left of the timeout measured from the opening moment on the
        // elapsed-realtime clock, so the deadline stays tied to when the window was opened.
        delay(TechnicianTimeout.remainingMs(opened, SystemClock.elapsedRealtime()))
        Log.i(TAG, "auto-close after 5 min")
        TechnicianMode.close()
    }

    // The gesture modifier is keyed on Unit, so the detector is installed once and is not
    // restarted when the content recomposes.
    Box(
        modifier = modifier
            .fillMaxSize()
            // A triple tap in the bottom-left corner opens the window.
            .pointerInput(Unit) { awaitEachGesture(cornerTapGesture(tripleTap)) },
    ) { content() }
}

/** Длительность и размер кадра ролика; для картинок — только размер. При ошибке — null. */
internal fun probeFile(path: String): ClipProbe? = try {
    // Still images are never passed to MediaMetadataRetriever; they get a null duration and only
    // their size.
    if (FrameQuality.isStillImage(path)) {
        // inJustDecodeBounds fills outWidth and outHeight without decoding pixels; a file that
        // cannot be decoded leaves them non-positive, which yields null.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, opts)
        if (opts.outWidth > 0 && opts.outHeight > 0) ClipProbe(null, opts.outWidth, opts.outHeight) else null
    } else {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            // Any missing or non-numeric metadata value becomes null instead of throwing.
            fun num(key: Int): Long? = retriever.extractMetadata(key)?.toLongOrNull()
            val w = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt()
            val h = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt()
            val rotation = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt() ?: 0
            // При повороте на 90/270 ширина и высота меняются местами.
            val rotated = rotation == 90 || rotation == 270
            // Example: a 1920x1080 stream tagged with rotation 90 is reported as width 1080 and
            // height 1920, matching how it is displayed.
            ClipProbe(
                num(MediaMetadataRetriever.METADATA_KEY_DURATION),
                if (rotated) h else w,
                if (rotated) w else h,
            )
        } finally {
            // Released in finally so the retriever is freed even when setDataSource or a read
            // throws; that exception then reaches the outer catch and gives null.
            retriever.release()
        }
    }
} catch (e: Exception) {
    null
}

/**
 * Chooses between the preview controls and the clip list. The caller owns the preview clip and the
 * error flag, while the sort order and the clip to refocus live here, so they survive switching
 * between the two views.
 */
@Composable
fun TechnicianOverlay(
    clips: List<TechnicianClip>,
    preview: TechnicianClip?,
    previewError: Boolean,
    canvasW: Int,
    canvasH: Int,
    takeFocus: Boolean,
    onPreview: (TechnicianClip?) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Размеры элементов считаются по размеру канвы (см. TechSizes).
    val sizes = remember(canvasW, canvasH) { TechSizes(canvasW, canvasH) }

    // Registered only while the overlay holds focus: Back first leaves the preview and returns to
    // the list, and only a second Back closes the window.
    if (takeFocus) BackHandler { if (preview != null) onPreview(null) else onClose() }

    // Последний открытый ролик — для фокуса после возврата из превью.
    val focusClip = remember { mutableStateOf<TechnicianClip?>(null) }
    // The list starts in AIR order; every press of the sort button moves to next().
    val sort = remember { mutableStateOf(TechnicianSort.AIR) }

    // When a preview is shown, ClipList leaves composition, and its focus request runs again on
    // return, so the row of focusClip regains focus.
    if (preview != null) {
        PreviewControls(sizes, previewError, takeFocus, onBack = { onPreview(null) }, modifier = modifier)
    } else {
        ClipList(
            clips, sizes, takeFocus,
            focusClip = focusClip.value,
            sort = sort.value, onSort = { sort.value = sort.value.next() },
            onPreview = { clip -> focusClip.value = clip; onPreview(clip) },
            onClose = onClose,
            modifier = modifier,
        )
    }
}

/** Элементы поверх превью ролика: кнопка «Назад» и сообщение об ошибке. */
@Composable
private fun PreviewControls(sizes: TechSizes, error: Boolean, takeFocus: Boolean, onBack: () -> Unit, modifier: Modifier) {
    val backFocus = remember { FocusRequester() }
    // Runs once per entry into composition; runCatching keeps a failed focus request from crashing
    // the overlay.
    if (takeFocus) LaunchedEffect(Unit) { runCatching { backFocus.requestFocus() } }
    Box(modifier = modifier.fillMaxSize()) {
        if (error) {
            TechText("Не удалось воспроизвести файл", sizes.titlePx, Color.White,
                Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.8f)).padding(sizes.padPx.px()))
        }
        // The back button is semi-transparent so that it covers little of the preview underneath.
        TechButton("Назад", sizes.backPx, Modifier.align(Alignment.TopStart).padding((sizes.backPx * 0.2f).px()).alpha(0.6f).focusRequester(backFocus), onBack)
    }
}

/**
 * Renders the header and the scrollable clip rows. Whichever element holds firstFocus (the Close
 * button when there are no clips, otherwise the row of the last opened clip) gets focus on entry.
 */
@Composable
private fun ClipList(
    clips: List<TechnicianClip>,
    sizes: TechSizes,
    takeFocus: Boolean,
    focusClip: TechnicianClip?,
    sort: TechnicianSort,
    onSort: () -> Unit,
    onPreview: (TechnicianClip) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier,
) {
    // Размер и время изменения файлов — один раз на список.
    val stats = remember(clips) {
        // distinct() means clips that share a file read it from disk once; a missing file gives
        // length and time 0 through java.io.File.
        clips.map { it.item.localPath }.distinct().associateWith { path ->
            val file = File(path)
            FileStat(file.length(), file.lastModified())
        }
    }
    // Restarts when the clip list changes. Each new probe publishes a fresh copy of the map, so
    // rows show durations and sizes one by one instead of waiting for the whole scan.
    val probes by produceState(initialValue = emptyMap<String, ClipProbe>(), clips) {
        val acc = HashMap<String, ClipProbe>()
        for (clip in clips) {
            val path = clip.item.localPath
            // A path probed once is skipped for later clips that share it.
            if (path in acc) continue
            // A null result leaves the path out of the map, so that clip shows no duration or
            // size.
            val probe = withContext(Dispatchers.IO, ProbeClipFile(path)) ?: continue
            acc[path] = probe
            value = HashMap(acc)
        }
    }
    // Re-sorted every time probes gain an entry, so with a duration-based order rows may move
    // while the scan is still running.
    val sorted = remember(clips, sort, probes, stats) {
        TechnicianClips.sorted(clips, sort) { clip ->
            ClipFileInfo(stats[clip.item.localPath]?.modifiedMs, probes[clip.item.localPath]?.durationMs)
        }
    }
    // indexOf gives -1 when no clip has been opened yet or the clip is no longer listed; coercing
    // to 0 puts focus on the first row instead.
    val focusIndex = sorted.indexOf(focusClip).coerceAtLeast(0)

    val firstFocus = remember { FocusRequester() }
    if (takeFocus) LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }

    // The infinite consume loop ends only when the column leaves composition, which cancels its
    // pointer coroutine.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(evvirixNeutral)
            // Поглощаем касания, чтобы они не доходили до слоёв ниже.
            .pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent().changes.forEach { it.consume() } } }
            .padding(sizes.padPx.px()),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = sizes.padPx.px()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(sizes.padPx.px(), Alignment.End),
        ) {
            // Заголовок занимает оставшееся место.
            if (!sizes.narrow) {
                // Hidden on narrow canvases to leave room for the buttons.
                TechText("Окно техника", sizes.titlePx, Color.White,
                    Modifier.weight(1f), bold = true)
            }
            if (clips.isNotEmpty()) {
                // On narrow canvases only the short label is shown, and a non-filling weight lets
                // the button shrink and ellipsize its text.
                TechButton(if (sizes.narrow) sort.label else "Сортировка: ${sort.label}", sizes.rowPx * 0.7f,
                    if (sizes.narrow) Modifier.weight(fill = false, weight = 1f) else Modifier, onSort)
            }
            // The Close button takes the initial focus only when the list is empty, because there
            // is no row to focus.
            TechButton("Закрыть", sizes.rowPx * 0.7f, if (clips.isEmpty()) Modifier.focusRequester(firstFocus) else Modifier, onClose)
        }
        if (clips.isEmpty()) {
            TechText("На устройстве нет скачанных роликов", sizes.titlePx, Color.White)
        } else {
            // Список занимает оставшуюся высоту и прокручивается.
            Column(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy((sizes.padPx * 0.5f).px())) {
                // key(clip) keeps each row's thumbnail state and focus tracking with its clip when
                // a re-sort changes the order.
                sorted.forEachIndexed { index, clip ->
                    key(clip) {
                        val path = clip.item.localPath
                        val probe = probes[path]
                        val stat = stats[path]
                        ClipRow(
                            title = TechnicianClips.title(clip),
                            details = TechnicianClips.details(clip, probe?.durationMs, probe?.width, probe?.height, stat?.modifiedMs),
                            path = path,
                            stat = stat,
                            sizes = sizes,
                            modifier = if (index == focusIndex) Modifier.focusRequester(firstFocus) else Modifier,
                            onClick = { onPreview(clip) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * One focusable clip row: it has no ripple, so focus is shown only by its own background and
 * border colours.
 */
@Composable
private fun ClipRow(
    title: String,
    details: String,
    path: String,
    stat: FileStat?,
    sizes: TechSizes,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Row(
        modifier = modifier.fillMaxWidth().heightIn(min = sizes.rowPx.px())
            .background(if (focused) Color(0xFF374151) else Color(0xFF1F2937))
            .border((sizes.rowPx * 0.04f).coerceAtLeast(1f).px(), if (focused) evvirixPrimary else Color.Transparent)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = sizes.padPx.px(), vertical = (sizes.padPx * 0.5f).px()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ClipThumbnail(path, stat, sizes)
        Column(modifier = Modifier.weight(1f).padding(start = sizes.padPx.px()), verticalArrangement = Arrangement.Center) {
            TechText(title, sizes.titlePx, Color.White, bold = true)
            // Details are drawn only when TechSizes allows two lines of text.
            if (sizes.twoLines) TechText(details, sizes.detailsPx, Color(0xFFCBD5E1))
        }
    }
}

/**
 * Миниатюра ролика: сначала из кэша [ClipThumbnails.cached], иначе загружается в фоне.
 */
@Composable
private fun ClipThumbnail(path: String, stat: FileStat?, sizes: TechSizes) {
    val context = LocalContext.current
    // Example: with rowPx 100 and padPx 10, the box is 90 px high and 160 px wide (16:9).
    val h = sizes.rowPx - sizes.padPx
    val w = h * 16f / 9f
    // The initial value comes straight from the cache, so a cached thumbnail shows at once. The
    // producer restarts on a new path or stat and loads only on a cache miss; without a stat
    // nothing is loaded.
    val thumb by produceState<Bitmap?>(stat?.let { ClipThumbnails.cached(path, it.sizeBytes, it.modifiedMs) }, path, stat) {
        if (value == null && stat != null) value = ClipThumbnails.load(context, path, stat.sizeBytes, stat.modifiedMs)
    }
    Box(modifier = Modifier.size(w.px(), h.px()).background(Color(0xFF0B1220)), contentAlignment = Alignment.Center) {
        if (thumb != null) {
            // Converted once per bitmap instead of on every recomposition.
            val bmp = remember(thumb) { thumb!!.asImageBitmap() }
            Image(bitmap = bmp, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        } else {
            // Заглушка: полоска по центру.
            Box(Modifier.size((h * 0.5f).px(), (h * 0.08f).coerceAtLeast(1f).px()).background(Color(0xFF475569)))
        }
    }
}

/**
 * A focusable button whose padding and font are derived from its height: padding is 40% and text
 * is 42% of heightPx. Focus is shown with the primary colour, a white border and black text.
 */
@Composable
private fun TechButton(text: String, heightPx: Float, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Box(
        modifier = modifier
            .heightIn(min = heightPx.px())
            .background(if (focused) evvirixPrimary else Color(0xFF374151))
            .border((heightPx * 0.05f).coerceAtLeast(1f).px(), if (focused) Color.White else Color(0xFF9CA3AF))
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = (heightPx * 0.4f).px()),
        contentAlignment = Alignment.Center,
    ) { TechText(text, heightPx * 0.42f, if (focused) Color.Black else Color.White, bold = true) }
}

/**
 * Always single-line with an ellipsis, so long titles and details never grow a row; line height is
 * 1.25 times the font size.
 */
@Composable
private fun TechText(text: String, sizePx: Float, color: Color, modifier: Modifier = Modifier, bold: Boolean = false) {
    Text(
        text = text, modifier = modifier, color = color,
        fontSize = sizePx.sp(),
        fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
        lineHeight = (sizePx * 1.25f).sp(),
        maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Converts canvas pixels to dp through the current density, so the result is drawn at exactly that
 * many pixels.
 */
@Composable private fun Float.px(): Dp = with(LocalDensity.current) { this@px.toDp() }
/**
 * Converting pixels through toSp also divides out the font scale, so text keeps its pixel size
 * whatever the system font scale is.
 */
@Composable private fun Float.sp(): TextUnit = with(LocalDensity.current) { this@sp.toSp() }
