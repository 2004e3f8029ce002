/*
 * Records a candidate frame's hash under its booking in the proof counters.
 */
package com.evvirix.adnavplayer.ui

import com.evvirix.adnavplayer.capture.FrameQuality
import com.evvirix.adnavplayer.capture.ProofShotCounters

/** Сохраняет отпечаток кадра-кандидата для брони. */
internal fun saveProofHash(
    proofCounters: ProofShotCounters,
    bookingId: String,
    candidate: FrameQuality.Candidate,
) {
    // Only the hash is kept; the rest of the candidate is dropped.
    proofCounters.saveHash(bookingId, candidate.hash)
}
