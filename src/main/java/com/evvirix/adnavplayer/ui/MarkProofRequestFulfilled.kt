package com.evvirix.adnavplayer.ui

import com.evvirix.adnavplayer.capture.ProofShotCounters

/** Отмечает запрос снимка для брони как выполненный. */
internal fun markProofRequestFulfilled(
    proofCounters: ProofShotCounters,
    bookingId: String,
    request: String,
) {
    // Bookkeeping is delegated entirely to proofCounters; this wrapper adds no checks.
    proofCounters.markRequestFulfilled(bookingId, request)
}
