package com.evvirix.adnavplayer.ui

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.evvirix.adnavplayer.capture.ProofCapturePolicy
import com.evvirix.adnavplayer.capture.ProofShotCounters
import com.evvirix.adnavplayer.capture.ProofShotQueue
import com.evvirix.adnavplayer.data.PlaybackErrorReason
import com.evvirix.adnavplayer.playback.PlaybackItem
import com.evvirix.adnavplayer.playback.PlaybackItemKind
import com.evvirix.adnavplayer.runtime.DeviceSettingsStore
import com.evvirix.adnavplayer.runtime.NowPlaying
import com.evvirix.adnavplayer.runtime.ServerClock
import com.evvirix.adnavplayer.technician.TechnicianMode
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal class PlaybackListener(
    private val exoPlayer: ExoPlayer,
    private val wakes: Channel<Wake>,
    private val engine: SchedulerEngine,
    private val playerState: MutableState<PlaybackState>,
    private val durationNote: MutableState<String?>,
    private val extra: ExtraScreenRole?,
    private val settingsStore: DeviceSettingsStore,
    private val proofCounters: ProofShotCounters,
    private val scope: CoroutineScope,
    private val context: Context,
    private val proofQueue: ProofShotQueue,
    private val screenId: String?,
    private val techPreviewError: MutableState<Boolean>
) : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Any other state, such as idle, keeps the current value instead of overwriting
                // it.
                playerState.value = when (state) {
                    Player.STATE_BUFFERING -> PlaybackState.LOADING
                    // READY covers both paused and playing, so isPlaying tells them apart.
                    // onIsPlayingChanged later moves READY to PLAYING.
                    Player.STATE_READY ->
                        if (exoPlayer.isPlaying) PlaybackState.PLAYING else PlaybackState.READY
                    Player.STATE_ENDED -> PlaybackState.ENDED
                    else -> playerState.value
                }
                // Check the item's duration once the player is ready.
                if (state == Player.STATE_READY) {
                    checkDuration(engine, exoPlayer, durationNote)
                }
                if (state == Player.STATE_ENDED) {
                    // trySend never suspends inside this callback. If the channel refuses the
                    // wake, it is dropped.
                    wakes.trySend(Wake(WakeKind.ENDED, engine.itemToken))
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    playerState.value = PlaybackState.PLAYING
                    // Only the first real playback of the current item records
                    // its start times and reports the item as started.
                    if (!engine.playingObserved) {
                        // The flag is set first, so later pause and resume cycles of the same item
                        // skip this block until something clears it.
                        engine.playingObserved = true
                        engine.startedAtMs = ServerClock.now()
                        // ServerClock gives the reported wall time. elapsedRealtime gives a
                        // monotonic base that device clock changes cannot shift.
                        engine.startedElapsedMs = SystemClock.elapsedRealtime()
                        // The item is read once, so the null check and the report see the same
                        // item. With no item, nothing is reported, but the flag stays set.
                        val actuallyPlaying = engine.currentItem
                        if (actuallyPlaying != null) {
                            onItemActuallyStarted(
                                extra,
                                settingsStore,
                                proofCounters,
                                exoPlayer,
                                scope,
                                context,
                                proofQueue,
                                screenId,
                                engine,
                                actuallyPlaying,
                                engine.itemToken,
                                engine.startedAtMs,
                            )
                        }
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Technician mode: flag the preview error instead of showing
                // the playback error card.
                if (TechnicianMode.isOpen) {
                    Log.w("PlaybackScreen", "technician preview error: ${error.errorCodeName}")
                    techPreviewError.value = true
                    // Returning here leaves playerState and errorReason untouched and sends no
                    // ERROR wake.
                    return
                }
                playerState.value = PlaybackState.ERROR
                // errorReason is set on the engine before the wake is sent, so it is already in
                // place when the skip is handled.
                engine.errorReason = errorReasonOf(error, engine.currentItem?.localPath)
                Log.w(
                    "PlaybackScreen",
                    "playback error: ${error.errorCodeName} (${engine.errorReason}) — item skipped"
                )
                // Skip past the broken item instead of sitting on an error card.
                wakes.trySend(Wake(WakeKind.ERROR, engine.itemToken))
            }
}

/**
 * Once per item, when the player is ready: notes in [durationNote] a file whose duration is more
 * than a second off the planned one, and clears the note otherwise.
 */
private fun checkDuration(engine: SchedulerEngine, exoPlayer: ExoPlayer, durationNote: MutableState<String?>) {
    if (engine.durationChecked) return
    engine.durationChecked = true
    val plannedMs = engine.currentItem?.durationMs
    val actualMs = exoPlayer.duration
    durationNote.value =
        if (plannedMs != null && actualMs != C.TIME_UNSET && abs(actualMs - plannedMs) > 1000) {
            "duration ${actualMs}ms, planned ${plannedMs}ms"
        } else null
}

/**
 * The item really started playing: the main screen publishes it as [NowPlaying]. For an ad with a
 * booking, the config's proof rule decides whether a proof shot is taken now; a reserved shot is
 * captured on [scope] while the item plays.
 */
private fun onItemActuallyStarted(
    extra: ExtraScreenRole?,
    settingsStore: DeviceSettingsStore,
    proofCounters: ProofShotCounters,
    exoPlayer: ExoPlayer,
    scope: CoroutineScope,
    context: Context,
    proofQueue: ProofShotQueue,
    screenId: String?,
    engine: SchedulerEngine,
    item: PlaybackItem,
    itemToken: Int,
    startedAtMs: Long,
) {
    if (extra == null) {
        NowPlaying.set(
            NowPlaying.describe(
                item.playlistItemId, item.contentVersionId, item.bookingId,
                item.kind == PlaybackItemKind.FILLER, startedAtMs,
            )
        )
    }
    val bookingId = item.bookingId ?: return
    val rule = ProofCapturePolicy.parse(settingsStore.config.value?.proofCapture) ?: return
    val isAd = item.kind == PlaybackItemKind.AD
    val reservation = reserveProofShot(proofCounters, rule, isAd, bookingId, extra, settingsStore) ?: return
    val activity = context as? Activity ?: return
    Log.i("ProofShots", "proof shot reserved: booking $bookingId, ${item.contentVersionId}" +
        (reservation.request?.let { ", request $it" } ?: ""))
    scope.launch {
        captureProofShot(
            activity, exoPlayer, engine, itemToken, item, bookingId, rule, reservation,
            proofCounters, proofQueue, screenId,
        )
    }
}

/** The [PlaybackErrorReason] of a player error on the file at [localPath]. */
private fun errorReasonOf(error: PlaybackException, localPath: String?): String =
    PlaybackErrorReason.classify(
        fileExists = localPath != null && File(localPath).exists(),
        kind = when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> PlaybackErrorReason.Kind.FILE_NOT_FOUND
            // 3xxx are the parsing errors, 4xxx the decoder ones.
            in 3000 until 4000 -> PlaybackErrorReason.Kind.MALFORMED
            in 4000 until 5000 -> PlaybackErrorReason.Kind.DECODER
            else -> PlaybackErrorReason.Kind.OTHER
        },
    )
