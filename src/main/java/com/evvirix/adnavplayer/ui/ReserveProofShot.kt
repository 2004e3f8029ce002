/*
 * Asks the proof counters to reserve a shot under a rule, using server time and a minute of day
 * worked out from the screen role and the device settings.
 */
package com.evvirix.adnavplayer.ui

import com.evvirix.adnavplayer.capture.ProofCaptureRule
import com.evvirix.adnavplayer.capture.ProofShotCounters
import com.evvirix.adnavplayer.runtime.DeviceSettingsStore
import com.evvirix.adnavplayer.runtime.ServerClock

/**
 * Пытается зарезервировать снимок по правилу на текущее серверное время
 * и минуту суток.
 */
internal fun reserveProofShot(
    proofCounters: ProofShotCounters,
    rule: ProofCaptureRule,
    isAd: Boolean,
    bookingId: String,
    extra: ExtraScreenRole?,
    settingsStore: DeviceSettingsStore,
): ProofShotCounters.Reservation? {
    // One server timestamp feeds both the reservation and the minute-of-day calculation, so both
    // refer to the same instant.
    val nowMs = ServerClock.now()
    return proofCounters.tryReserve(
        rule = rule,
        isAd = isAd,
        bookingId = bookingId,
        nowMs = nowMs,
        minuteOfDay = proofMinuteOfDay(extra, settingsStore, nowMs),
    )
}
