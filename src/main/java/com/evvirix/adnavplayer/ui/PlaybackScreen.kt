/*
 * Runs one playback screen on a single ExoPlayer, a SchedulerEngine and an unlimited Wake channel,
 * all remembered once and shared by the player listener, the background loops and the main
 * scheduling loop. Each background job (package checks, commands, config, updates, feeds,
 * heartbeat, event and proof uploads) is a LaunchedEffect that loops forever with a delay. Jobs
 * keyed on active start over whenever items changes, because active and pending are then
 * recreated. Package refreshes only fill pending; the main loop moves pending into active at the
 * top of a pass, picks the next item from SlotScheduler, waits for a wake carrying that item's
 * token or for a slot deadline, then queues a playback event. Overlays, the debug toggle,
 * technician previews and the debug panel are drawn over the PlayerView.
 */
package com.evvirix.adnavplayer.ui

import android.app.Activity
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.evvirix.adnavplayer.R
import com.evvirix.adnavplayer.capture.ProofShotCounters
import com.evvirix.adnavplayer.capture.ProofShotQueue
import com.evvirix.adnavplayer.capture.uploadScreenshot
import com.evvirix.adnavplayer.data.QueueGapStore
import com.evvirix.adnavplayer.data.db.AdNavDatabase
import com.evvirix.adnavplayer.data.download.AssetFileNames
import com.evvirix.adnavplayer.debug.DebugFlags
import com.evvirix.adnavplayer.playback.AdExpiry
import com.evvirix.adnavplayer.playback.PlaybackItem
import com.evvirix.adnavplayer.playback.SlotScheduler
import com.evvirix.adnavplayer.playback.resolveVariant
import com.evvirix.adnavplayer.runtime.DeviceHealth
import com.evvirix.adnavplayer.runtime.DeviceSettingsStore
import com.evvirix.adnavplayer.runtime.FeedRepository
import com.evvirix.adnavplayer.runtime.NowPlaying
import com.evvirix.adnavplayer.runtime.PackageRefreshPolicy
import com.evvirix.adnavplayer.runtime.PackageRefreshResult
import com.evvirix.adnavplayer.runtime.ServerClock
import com.evvirix.adnavplayer.technician.TechnicianClip
import com.evvirix.adnavplayer.technician.TechnicianClips
import com.evvirix.adnavplayer.technician.TechnicianMode
import com.evvirix.adnavplayer.ui.widgets.LocalScreenAudioAllowed
import com.evvirix.adnavplayer.update.AppUpdater
import java.io.File
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

private const val TAG = "PlaybackScreen"

/** How long an image item without a duration stays on screen. */
private const val IMAGE_DEFAULT_MS = 10_000L

/** Cadence of the playback-event upload. */
private const val EVENT_UPLOAD_MS = 15_000L

/** Proof shots left queued (server down, refused) are retried this often. */
private const val PROOF_RETRY_MS = 60_000L

/** The automatic update check runs as playback starts, then this often. */
private const val UPDATE_CHECK_INTERVAL_MS = 60 * 60_000L

/**
 * Plays the package's [items] full screen through ExoPlayer in [SlotScheduler] order, looping.
 * An item that fails is skipped; when nothing playable is left the screen turns black and
 * [onIdle] is called. Extra screens ([extra] set) and screens without audio play muted.
 * A long press turns the debug mode on and off: its buttons run the screen's jobs by hand, show
 * their statuses and open [DiagnosticsScreen]; Back leaves it through [onIdle]. A triple tap in the
 * bottom-left corner (or a triple OK key press) opens technician mode: the main screen lists the
 * package's clips and previews the chosen one on its player.
 * Each item played goes as a playback event into the Room queue, and a proof shot is taken as the
 * config's rule says; the main screen uploads the events and the proof shots and sends heartbeats
 * every [heartbeatIntervalSeconds] (or as the server answers).
 */
@Composable
fun PlaybackScreen(
    items: List<PlaybackItem>,
    tokenProvider: () -> String,
    authRefresh: suspend () -> AuthOutcome,
    onTerminalAuthFailure: () -> Unit,
    publicationId: String?,
    screenId: String?,
    versionNo: Int?,
    packageHash: String?,
    effectiveToMs: Long?,
    tokenTtlSeconds: Int = 900,
    heartbeatIntervalSeconds: Int = 30,
    commandsPollIntervalSeconds: Int = 15,
    packagePollIntervalSeconds: Int = PackageRefreshPolicy.DEFAULT_POLL_SECONDS,
    refreshPackage: (suspend () -> PackageRefreshResult)? = null,
    onIdle: () -> Unit = {},
    modifier: Modifier = Modifier,
    extra: ExtraScreenRole? = null,
) {
    val context = LocalContext.current
    val audioAllowed = LocalScreenAudioAllowed.current
    val scope = rememberCoroutineScope()
    // Holds the scheduling bookkeeping that the main loop, the player listener and package
    // refreshes share: the current item, the item token, played slot keys, the rotation cursor and
    // the filler error streak. Because remember has no keys, the instance survives every
    // recomposition.
    val engine = remember { SchedulerEngine() }
    // Unbounded, so a trySend from the listener or from a package refresh never suspends and never
    // fails for lack of room. Each Wake carries the item token it was sent for, which lets the
    // main loop tell stale wakes apart.
    val wakes = remember { Channel<Wake>(Channel.UNLIMITED) }
    val playerState = remember { mutableStateOf(PlaybackState.LOADING) }
    val durationNote = remember { mutableStateOf<String?>(null) }
    val techPreviewError = remember { mutableStateOf(false) }
    val settingsStore = remember { DeviceSettingsStore.get(context) }
    // The primary screen shares the process-wide repository, while an extra screen gets one for
    // its own screen id. When a new repository is created, the feed polling effect keyed on feeds
    // starts over.
    val feeds = remember(extra) {
        if (extra == null) FeedRepository.get(context) else FeedRepository.forScreen(context, extra.screenId)
    }
    val feedSnapshot = feeds.snapshot.collectAsState().value
    // The item on screen, for what is drawn over it; null while idle.
    val playingItem = remember { mutableStateOf<PlaybackItem?>(null) }
    val decodedImages = remember { DecodedImageCache() }
    // Recreated whenever items changes. That new state object restarts every LaunchedEffect keyed
    // on active: package polling, commands, heartbeat and the main loop.
    val active = remember(items) {
        mutableStateOf<ActivePackage?>(ActivePackage(items, publicationId, versionNo, packageHash, effectiveToMs))
    }
    // A refreshed package waits here until the item playing ends.
    val pending = remember(items) { mutableStateOf<ActivePackage?>(null) }
    val packageCheckStatus = remember { mutableStateOf("—") }
    val packageRefreshInProgress = remember { mutableStateOf(false) }
    val lastPackageCheckMs = remember { mutableStateOf(0L) }
    // Reporting: the event queue and its counts, heartbeat and upload statuses (for diagnostics).
    val db = remember { AdNavDatabase.get(context) }
    val eventDao = remember { db.playbackEventDao() }
    val gapStore = remember { QueueGapStore(context) }
    val dbTotal = remember { mutableIntStateOf(0) }
    val dbPending = remember { mutableIntStateOf(0) }
    val dbUploaded = remember { mutableIntStateOf(0) }
    val uploadStatus = remember { mutableStateOf("—") }
    val health = remember { DeviceHealth(context) }
    val connectivity = remember { mutableStateOf(ConnectivityState.ONLINE) }
    // Starts from the parameter. performHeartbeat overwrites it whenever the server answers with
    // an interval, and the heartbeat loop reads it for its next delay.
    val nextHeartbeatIntervalSeconds = remember { mutableIntStateOf(heartbeatIntervalSeconds) }
    val heartbeatStatus = remember { mutableStateOf("—") }
    val appUpdater = remember { AppUpdater.get(context) }
    // Conflated, so several nudges that arrive while a reload is running collapse into one further
    // reload.
    val configNudge = remember { Channel<Unit>(Channel.CONFLATED) }
    val commandTypes = remember { mutableStateOf("—") }
    val commandsStatus = remember { mutableStateOf("—") }
    val debugMode = remember { mutableStateOf(false) }
    val showDiagnostics = remember { mutableStateOf(false) }
    val canvas = remember { mutableStateOf(IntSize.Zero) }
    // Technician mode: the main screen hands its player to the clip previews while it is open.
    val techOpen = extra == null && TechnicianMode.openedAtElapsedMs.collectAsState().value != null
    val techPreview = remember { mutableStateOf<TechnicianClip?>(null) }
    val updateState = appUpdater.state.collectAsState().value
    // Volume is fixed once, when the player is built: 0 on an extra screen or when audio is not
    // allowed, otherwise 1. remember has no keys, so a later change of audioAllowed does not
    // rebuild the player or change its volume.
    val exoPlayer = remember {
        ExoPlayer.Builder(context).build().apply {
            volume = if (extra != null || !audioAllowed) 0f else 1f
            playWhenReady = true
        }
    }

    // Keyed on the player, which never changes here, so the listener is added once. The
    // PlaybackDisposable returned with the player and listener is what runs when this screen
    // leaves composition.
    DisposableEffect(exoPlayer) {
        val listener = PlaybackListener(
            exoPlayer, wakes, engine, playerState, durationNote, extra, settingsStore,
            ProofShotCounters.get(context), scope, context, ProofShotQueue.get(context),
            screenId, techPreviewError,
        )
        exoPlayer.addListener(listener)
        PlaybackDisposable(extra, exoPlayer, listener)
    }

    // Technician mode opens only while a screen is attached.
    DisposableEffect(Unit) {
        TechnicianMode.attach()
        TechnicianDisposable(extra)
    }
    // The gesture is blocked while the diagnostics cover the screen.
    if (extra == null) LaunchedEffect(showDiagnostics.value) { TechnicianMode.gestureBlocked = showDiagnostics.value }

    if (refreshPackage != null) {
        LaunchedEffect(active) {
            // Checked once as playback starts (a restart may play a cached package the server has
            // since replaced), then at the poll interval.
            while (true) {
                performPackageRefresh(
                    refreshPackage, engine, wakes, extra, packageCheckStatus,
                    packageRefreshInProgress, active, pending, authRefresh,
                    onTerminalAuthFailure, lastPackageCheckMs, "auto",
                )
                // The delay counts from the end of each refresh, so a slow check pushes the next
                // one back instead of overlapping with it.
                delay(PackageRefreshPolicy.pollIntervalSeconds(packagePollIntervalSeconds) * 1000L)
            }
        }
    }

    if (extra == null && refreshPackage != null) {
        // Remote commands are the device's: the primary screen polls them, as playback starts and
        // then at the commands interval.
        LaunchedEffect(active) {
            while (true) {
                // extra is always null inside this branch. The package states passed here are the
                // same ones the automatic package loop uses.
                fetchAndAckCommands(
                    tokenProvider, appUpdater, settingsStore, configNudge, commandTypes,
                    refreshPackage, engine, wakes, extra, packageCheckStatus,
                    packageRefreshInProgress, active, pending, authRefresh,
                    onTerminalAuthFailure, lastPackageCheckMs, context, commandsStatus,
                )
                // Unlike the heartbeat delay, this interval has no minimum, so a value of 0 starts
                // the next poll right after each pass.
                delay(commandsPollIntervalSeconds * 1000L)
            }
        }
    }
    if (extra != null && refreshPackage != null) {
        // An extra screen checks its package when the primary runs a sync command.
        LaunchedEffect(active) {
            // collect suspends for as long as the effect lives. Every request from the bus is
            // handled by PackageRefreshCollector against this screen's own states.
            ScreenRefreshBus.requests.collect(PackageRefreshCollector(
                refreshPackage, engine, wakes, extra, packageCheckStatus,
                packageRefreshInProgress, active, pending, authRefresh,
                onTerminalAuthFailure, lastPackageCheckMs,
            ))
        }
    }
    if (extra == null) {
        LaunchedEffect(Unit) {
            while (true) {
                // Each pass waits on the conflated nudge channel before it reloads. A nudge sent
                // during a reload is kept and causes exactly one more pass.
                awaitConfigNudge(configNudge)
                reloadConfig(context, settingsStore, tokenProvider, authRefresh, onTerminalAuthFailure)
            }
        }
        LaunchedEffect(Unit) {
            while (true) {
                // The first check runs as soon as the screen is composed. Each later check starts
                // an hour after the previous one has finished.
                autoCheckAndInstall(appUpdater)
                delay(UPDATE_CHECK_INTERVAL_MS)
            }
        }
    }

    // Swapping repositories cancels this loop and starts one for the new repository. The prefix is
    // built from the last 8 characters of the screen id, the same way performPackageRefresh builds
    // its own.
    LaunchedEffect(feeds) {
        while (true) {
            pollFeeds(feeds, tokenProvider, authRefresh, onTerminalAuthFailure, extra?.let { "screen ${it.screenId.takeLast(8)}: " } ?: "")
            delay(FeedRepository.POLL_INTERVAL_MS)
        }
    }

    // Brightness and volume follow the primary screen's config; extra screens stay silent.
    if (extra == null) {
        // Runs once per settingsStore instance. Nothing is applied when the context is not an
        // Activity, and volume is applied only when this screen may play audio.
        LaunchedEffect(settingsStore) {
            (context as? Activity)?.let { applyScreenSettings(it, settingsStore, applyVolume = audioAllowed) }
        }
    }

    if (extra == null) {
        // Keyed on active, so a new package also sends a heartbeat at once instead of waiting out
        // the current interval.
        LaunchedEffect(active) {
            while (true) {
                sendHeartbeat(
                    health, tokenProvider, playerState, active, connectivity,
                    nextHeartbeatIntervalSeconds, authRefresh, onTerminalAuthFailure, heartbeatStatus,
                )
                Log.i(TAG, "heartbeat: ${heartbeatStatus.value}")
                // At least a second apart, whatever the server answers.
                delay(nextHeartbeatIntervalSeconds.intValue.coerceAtLeast(1) * 1000L)
            }
        }
        // Keyed on Unit, so a package change does not reset the upload cadence. Each pass finishes
        // before its 15 s wait starts, while a run started from the debug button goes on its own
        // coroutine beside this loop.
        LaunchedEffect(Unit) {
            while (true) {
                uploadPendingEvents(
                    eventDao, tokenProvider, dbTotal, dbPending, dbUploaded,
                    authRefresh, onTerminalAuthFailure, uploadStatus,
                )
                Log.i(TAG, "event upload: ${uploadStatus.value} (pending ${dbPending.intValue})")
                delay(EVENT_UPLOAD_MS)
            }
        }
        LaunchedEffect(Unit) {
            val proofQueue = ProofShotQueue.get(context)
            while (true) {
                // An empty queue skips the drain. Either way, the loop then waits for a proof-shot
                // wake or for at most PROOF_RETRY_MS.
                if (proofQueue.size() > 0) {
                    val result = proofQueue.drain {
                        // Hands uploadScreenshot the same session refresh that the event upload
                        // and the heartbeat use.
                        uploadScreenshot(it, tokenProvider) { refreshForUpload(authRefresh, onTerminalAuthFailure) }
                    }
                    Log.i("ProofShots", "proof shot upload: $result")
                }
                // Whichever comes first, the wake or the timeout, ends the wait; the timeout's
                // null result is ignored.
                withTimeoutOrNull(PROOF_RETRY_MS) { awaitProofShotWake() }
            }
        }
    }

    // Restarts when active is recreated or when technician mode opens or closes. If the effect is
    // cancelled while an item is being awaited, recordPlaybackEvent is never reached, so no event
    // is queued for that item.
    LaunchedEffect(exoPlayer, active, techOpen) {
        // While technician mode is open the previews have the player; the schedule resumes after.
        if (techOpen) {
            techPreview.value = null
            playingItem.value = null
            // The effect ends in runTechPreview. The schedule loop below runs again only after
            // techOpen turns false and the effect restarts.
            return@LaunchedEffect runTechPreview(techPreview, exoPlayer, techPreviewError)
        }
        while (true) {
            // The swap happens only here, at the top of a pass, when the previous item has already
            // ended, failed or timed out. The engine is told of the swap through onPackageSwapped.
            pending.value?.let {
                active.value = it
                pending.value = null
                engine.onPackageSwapped()
            }
            val pkg = active.value
            val nowMs = ServerClock.now()
            val adsAllowed = AdExpiry.adsAllowed(pkg?.effectiveToMs, nowMs)
            // adsExpiredLogged keeps the expiry notice to a single log line per engine, instead of
            // one line for every pick.
            if (!adsAllowed && !engine.adsExpiredLogged) {
                engine.adsExpiredLogged = true
                Log.i(TAG, "ads expired at ${AdExpiry.expiresAtMs(pkg?.effectiveToMs)} — fillers only")
            }
            // With no active package, the scheduler is given a schedule built from an empty list.
            val schedule = pkg?.schedule ?: SlotScheduler.Schedule.build(emptyList())
            val windowStart = schedule.windowStartMs(nowMs)
            // Played slot keys count only within one window. When windowStartMs moves to a new
            // value, the set is emptied before the next pick.
            if (windowStart != engine.windowStartMs) {
                engine.windowStartMs = windowStart
                engine.playedSlotKeys.clear()
            }
            val pick = SlotScheduler.next(
                schedule, nowMs, engine.playedSlotKeys, engine.rotationCursor,
                engine.fillerErrorStreak, adsAllowed,
            )
            val next = pick.item
            if (next == null) {
                exoPlayer.stop()
                exoPlayer.clearMediaItems()
                engine.currentItem = null
                playingItem.value = null
                playerState.value = PlaybackState.IDLE
                if (extra == null) NowPlaying.clear()
                // Any wake ends this wait early, even one with a stale token, and the loop then
                // picks again. If untilMs is already past, the timeout is not positive, so
                // withTimeoutOrNull returns at once.
                if (pick.untilMs != null) {
                    // Only a later slot is left: wait for it.
                    withTimeoutOrNull(pick.untilMs - nowMs) { awaitWake(wakes) }
                } else {
                    Log.i(TAG, "nothing playable left — idle")
                    // onIdle runs each time the loop reaches this point. Afterwards, only a
                    // REEVALUATE wake (whatever its token) ends the wait, such as the one
                    // performPackageRefresh sends while no item is current.
                    onIdle()
                    // Stays idle until the package is re-evaluated.
                    while (awaitWake(wakes).kind != WakeKind.REEVALUATE) Unit
                }
                continue
            }
            // A slot pick adds its key to playedSlotKeys, which SlotScheduler.next receives on
            // later passes. A rotation pick advances rotationCursor instead.
            if (pick.slotKey != null) engine.playedSlotKeys += pick.slotKey else engine.rotationCursor++
            val item = next.resolveVariant(feeds.snapshot.value?.weatherTags(), nowMs, extra?.timezone ?: settingsStore.config.value?.timezone)
            // Bumping the token first turns every wake already queued for an earlier item into a
            // stale one, which the wait below skips.
            engine.itemToken++
            engine.currentItem = item
            playingItem.value = item
            // These per-item fields are cleared before the new media loads, so recordPlaybackEvent
            // reads playingObserved and errorReason for this item alone.
            engine.playingObserved = false
            engine.durationChecked = false
            engine.errorReason = null
            exoPlayer.setMediaItem(
                MediaItem.Builder().setUri(Uri.fromFile(File(item.localPath))).apply {
                    if (AssetFileNames.isImage(item.localPath)) {
                        // Images need an explicit display time. For example, an image with
                        // durationMs 5000 stays 5 s, and one without a duration stays
                        // IMAGE_DEFAULT_MS, which is 10 s.
                        setImageDurationMs(item.durationMs?.toLong() ?: IMAGE_DEFAULT_MS)
                    }
                }.build()
            )
            exoPlayer.prepare()
            // Captured after the bump, so the loop below accepts only wakes sent for this item.
            val token = engine.itemToken
            // A rotation item gives way when the next slot starts.
            val untilMs = if (pick.slotKey == null) pick.untilMs else null
            // With no deadline the wait is bounded only by Long.MAX_VALUE. For example, a rotation
            // item picked at nowMs 1 000 with untilMs 21 000 gets 20 000 ms; after that, wake is
            // null and the event is recorded as interrupted.
            val wake = withTimeoutOrNull(untilMs?.minus(nowMs) ?: Long.MAX_VALUE) {
                var w = awaitWake(wakes)
                // Wakes left over from earlier items are dropped.
                while (w.token != token) w = awaitWake(wakes)
                w
            }
            // A completed item resets the filler error streak. An error raises the streak only for
            // rotation picks, and a timeout (null) leaves it unchanged.
            when (wake?.kind) {
                WakeKind.ENDED -> engine.fillerErrorStreak = 0
                WakeKind.ERROR -> if (pick.slotKey == null) engine.fillerErrorStreak++
                else -> Unit
            }
            // nowMs, the pick time, is passed as the attempt time that is used when the item never
            // played. The write is launched on scope, so the loop moves on to the next pick
            // without waiting for the database.
            recordPlaybackEvent(
                scope, db, gapStore, engine, item, wake?.kind, nowMs, pkg?.publicationId, screenId,
            )
        }
    }

    // The measured size is stored so that TechnicianOverlay receives the canvas width and height.
    TechnicianGestureHost(modifier.onSizeChanged { canvas.value = it }) {
        AndroidView(
            factory = { ctx ->
                val view = if (DebugFlags.useSurfaceView(ctx)) {
                    PlayerView(ctx).apply { useController = false }
                } else {
                    LayoutInflater.from(ctx).inflate(R.layout.player_view_texture, null) as PlayerView
                }
                view.player = exoPlayer
                view
            },
            modifier = Modifier.fillMaxSize().background(Color.Black),
        )

        // Overlays are drawn only while an item is on screen. The timezone comes from the extra
        // screen's role if it has one, otherwise from the config.
        playingItem.value?.let {
            PlayingOverlays(it, feedSnapshot, decodedImages, extra?.timezone ?: settingsStore.config.value?.timezone)
        }
        // Drawn after the player and overlays, so this full-screen box receives the long press for
        // the debug toggle before they do. The panels drawn after it sit above it.
        Box(Modifier.fillMaxSize().pointerInput(Unit, DebugModeToggle(debugMode)))
        if (techOpen) {
            // The clip list is rebuilt only when the active package changes. The isFile check is
            // handed to TechnicianClips.build to judge each path.
            val clips = remember(active.value) {
                TechnicianClips.build(active.value?.items.orEmpty()) { File(it).isFile }
            }
            // The if/else chain shows at most one panel: technician mode takes precedence, then
            // diagnostics, then the debug buttons.
            TechnicianOverlay(
                clips, techPreview.value, techPreviewError.value, canvas.value.width, canvas.value.height,
                takeFocus = true, onPreview = { techPreview.value = it }, onClose = { TechnicianMode.close() },
            )
        } else if (showDiagnostics.value) {
            DiagnosticsScreen(
                heartbeatStatus = heartbeatStatus.value,
                uploadStatus = uploadStatus.value,
                commandsStatus = commandsStatus.value,
                onBack = { showDiagnostics.value = false },
                activePackageLabel = active.value?.let { "${it.publicationId} v${it.versionNo}" },
                packageCheckStatus = packageCheckStatus.value,
                updateStatus = updateState.label(),
                debugMode = debugMode.value,
            )
        } else if (debugMode.value) {
            // Each button runs its job once by hand; the lines below show what the jobs keep.
            fun run(job: suspend () -> Unit) { scope.launch { job() } }
            // run launches each job on the composition scope. A job therefore keeps going after
            // the panel is hidden, and it is cancelled only when the screen leaves composition.
            Column(Modifier.background(Color.Black.copy(alpha = 0.6f)).padding(8.dp)) {
                FlowRow {
                    Button(
                        onClick = {
                            run {
                                uploadPendingEvents(
                                    eventDao, tokenProvider, dbTotal, dbPending, dbUploaded,
                                    authRefresh, onTerminalAuthFailure, uploadStatus,
                                )
                            }
                        },
                        content = PlaybackScreenLabels.uploadEvents,
                    )
                    Button(
                        onClick = {
                            run {
                                sendHeartbeat(
                                    health, tokenProvider, playerState, active, connectivity,
                                    nextHeartbeatIntervalSeconds, authRefresh, onTerminalAuthFailure, heartbeatStatus,
                                )
                            }
                        },
                        content = PlaybackScreenLabels.sendHeartbeat,
                    )
                    Button(
                        onClick = {
                            if (refreshPackage != null) run {
                                fetchAndAckCommands(
                                    tokenProvider, appUpdater, settingsStore, configNudge, commandTypes,
                                    refreshPackage, engine, wakes, extra, packageCheckStatus,
                                    packageRefreshInProgress, active, pending, authRefresh,
                                    onTerminalAuthFailure, lastPackageCheckMs, context, commandsStatus,
                                )
                            }
                        },
                        enabled = refreshPackage != null,
                        content = PlaybackScreenLabels.fetchCommands,
                    )
                    // packageRefreshInProgress is shared with the automatic loop and with
                    // commands, so this button is disabled while any refresh is running, not only
                    // a manual one.
                    Button(
                        onClick = {
                            if (refreshPackage != null) run {
                                manualPackageRefresh(
                                    refreshPackage, engine, wakes, extra, packageCheckStatus,
                                    packageRefreshInProgress, active, pending, authRefresh,
                                    onTerminalAuthFailure, lastPackageCheckMs,
                                )
                            }
                        },
                        enabled = refreshPackage != null && !packageRefreshInProgress.value,
                        content = PlaybackScreenLabels.checkPackage,
                    )
                    // Disabled while the updater reports that an update is in progress.
                    Button(
                        onClick = { run { checkAndInstallUpdate(appUpdater) } },
                        enabled = !updateState.inProgress,
                        content = PlaybackScreenLabels.checkForUpdate,
                    )
                    Button(onClick = { showDiagnostics.value = true }, content = PlaybackScreenLabels.diagnostics)
                    Button(
                        onClick = { run { floodPlaybackEvents(eventDao, gapStore, dbTotal, dbPending, dbUploaded) } },
                        content = PlaybackScreenLabels.floodQueue,
                    )
                    // Back leaves debug mode and also calls onIdle, the same callback the schedule
                    // calls when nothing is playable.
                    Button(onClick = { debugMode.value = false; onIdle() }, content = PlaybackScreenLabels.back)
                }
                // Every line reads state values, so the panel recomposes as the background loops
                // update their statuses and counts.
                for (status in listOf(
                    "events: ${uploadStatus.value} · queue ${dbTotal.intValue} (pending ${dbPending.intValue}, uploaded ${dbUploaded.intValue})",
                    "heartbeat: ${heartbeatStatus.value}",
                    "commands: ${commandsStatus.value} (${commandTypes.value})",
                    "package: ${packageCheckStatus.value}",
                    "update: ${updateState.label()}",
                )) Text(status, color = Color.White)
            }
        }
    }
}
