package com.evvirix.adnavplayer.ui

/**
 * Suspends until the next signal arrives on [proofShotWake].
 */
internal suspend fun awaitProofShotWake() {
    // Each call consumes one signal and suspends while none is queued.
    proofShotWake.receive()
}
