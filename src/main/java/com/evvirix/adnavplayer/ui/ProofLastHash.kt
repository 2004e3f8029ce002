package com.evvirix.adnavplayer.ui

import com.evvirix.adnavplayer.capture.ProofShotCounters

/** Последний сохранённый отпечаток кадра для брони. */
internal fun proofLastHash(
    proofCounters: ProofShotCounters,
    bookingId: String,
): Long? =
    proofCounters.lastHash(bookingId)
