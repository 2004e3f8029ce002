package com.evvirix.adnavplayer.data

object ProofBatchUpload {
    data class Outcome<T>(
        val accepted: List<T>,
        val rejected: List<T>,
        /** Code (other than 200 or 422) that stopped the upload; null if every
         *  batch was answered with 200 or 422. */
        val stoppedCode: Int?,
    )

    /**
     * Delivers [events] through [send]. A 422 splits the failing batch in half
     * and retries the halves, recursively, so bad entries cannot block the good
     * ones sent with them.
     *
     * @param send posts one batch and returns the HTTP code —
     *   200 = accepted, 422 = malformed entry (split, or rejected if the batch
     *   holds a single entry), anything else stops the upload.
     */
    suspend fun <T> upload(
        events: List<T>,
        send: suspend (List<T>) -> Int,
    ): Outcome<T> {
        val accepted = mutableListOf<T>()
        val rejected = mutableListOf<T>()
        var stoppedCode: Int? = null

        suspend fun sendBatch(batch: List<T>) {
            // After a stop code every pending half is skipped, so events in neither list were
            // never confirmed.
            if (stoppedCode != null || batch.isEmpty()) return
            when (val code = send(batch)) {
                200 -> accepted.addAll(batch)
                // One bad entry in a batch of 8 costs 7 sends: 8, then 4+4, 2+2, 1+1.
                422 -> if (batch.size == 1) {
                    rejected.addAll(batch)
                } else {
                    // Odd sizes put the extra entry in the second half: 5 splits into 2 and 3.
                    val mid = batch.size / 2
                    sendBatch(batch.subList(0, mid))
                    sendBatch(batch.subList(mid, batch.size))
                }
                else -> stoppedCode = code
            }
        }

        sendBatch(events)
        return Outcome(accepted, rejected, stoppedCode)
    }
}
