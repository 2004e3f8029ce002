package com.evvirix.adnavplayer.ui

import android.app.Activity
import android.util.Log
import androidx.media3.exoplayer.ExoPlayer
import com.evvirix.adnavplayer.capture.FrameQuality
import com.evvirix.adnavplayer.capture.ProofCapturePolicy
import com.evvirix.adnavplayer.capture.ProofCaptureRule
import com.evvirix.adnavplayer.capture.ProofShotCounters
import com.evvirix.adnavplayer.capture.ProofShotQueue
import com.evvirix.adnavplayer.capture.ScreenCapture
import com.evvirix.adnavplayer.playback.PlaybackItem
import com.evvirix.adnavplayer.runtime.DeviceSettingsStore
import com.evvirix.adnavplayer.runtime.ServerClock
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay

private const val TAG = "ProofShots"

/** Wakes the proof-shot uploader when a shot has been queued; signals sent meanwhile merge. */
internal val proofShotWake = Channel<Unit>(Channel.CONFLATED)

/** The minute of day at [nowMs] in the screen's timezone (the extra screen's, else the config's). */
internal fun proofMinuteOfDay(extra: ExtraScreenRole?, settingsStore: DeviceSettingsStore, nowMs: Long): Int {
    val zone = (extra?.timezone ?: settingsStore.config.value?.timezone)?.let(TimeZone::getTimeZone)
    return ProofCapturePolicy.minuteOfDay(nowMs, zone ?: TimeZone.getDefault())
}

/**
 * Takes the reserved proof shot of [item] while it plays: after the rule's delay (placed so that
 * the series ends before the item's tail), up to [FrameQuality.CANDIDATES] frames a step apart
 * (one for a still image), as long as the same item ([itemToken]) is playing. The best frame that
 * does not repeat the booking's last one is queued with its hash; an owner's request counts as
 * fulfilled, and the uploader is woken. Black, white or flat frames only: no shot.
 */
internal suspend fun captureProofShot(
    activity: Activity,
    exoPlayer: ExoPlayer,
    engine: SchedulerEngine,
    itemToken: Int,
    item: PlaybackItem,
    bookingId: String,
    rule: ProofCaptureRule,
    reservation: ProofShotCounters.Reservation,
    proofCounters: ProofShotCounters,
    proofQueue: ProofShotQueue,
    screenId: String?,
) {
    val still = FrameQuality.isStillImage(item.localPath)
    val count = if (still) 1 else FrameQuality.CANDIDATES
    val burstMs = if (still) 0L else FrameQuality.BURST_MS
    delay(FrameQuality.captureDelayMs(rule.delayMs, item.durationMs?.toLong(), burstMs))
    val frames = mutableListOf<Pair<ScreenCapture.Frame, Long>>()
    try {
        for (i in 0 until count) {
            if (i > 0) delay(FrameQuality.BURST_STEP_MS)
            if (engine.itemToken != itemToken || !exoPlayer.isPlaying) break
            frames += ScreenCapture.grabFrame(activity) to ServerClock.now()
        }
        val best = FrameQuality.choose(frames.map { it.first.quality }, proofLastHash(proofCounters, bookingId))
        if (best == null) {
            Log.i(TAG, "proof shot of booking $bookingId: no usable frame of ${frames.size}")
            return
        }
        val (frame, capturedAtMs) = frames[best]
        val shot = ScreenCapture.encodeFrame(frame)
        frame.quality?.let { saveProofHash(proofCounters, bookingId, it) }
        proofQueue.enqueue(
            ProofShotQueue.Meta(
                bookingId, item.playlistItemId, item.contentVersionId, screenId,
                capturedAtMs, shot.width, shot.height,
            ),
            shot.jpeg,
        )
        reservation.request?.let { markProofRequestFulfilled(proofCounters, bookingId, it) }
        proofShotWake.trySend(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w(TAG, "proof shot of booking $bookingId failed: ${e.message}")
    } finally {
        frames.forEach { ScreenCapture.release(it.first) }
    }
}
