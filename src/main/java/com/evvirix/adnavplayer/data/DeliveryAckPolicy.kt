package com.evvirix.adnavplayer.data

/**
 * Pure (Android/network free) decision logic for the delivery ack dispatch.
 * Acks at most once per batch on a final outcome, and never retries a final
 * response code.
 */
object DeliveryAckPolicy {
    /** Status literal for a successful package apply. */
    const val ACKED = "acked"
    /** Status literal for a failed apply. */
    const val FAILED = "failed"

    /** Maximum length of failure_reason. */
    const val MAX_REASON = 200

    /** How many recently-acked batch ids we remember for local dedup. */
    const val MAX_REMEMBERED = 20

    /**
     * True when [batchId] should be acked: present and not already in
     * [acked] (local dedup).
     */
    fun shouldAck(batchId: String?, acked: List<String>): Boolean =
        !batchId.isNullOrBlank() && batchId !in acked

    /**
     * Remember an acked [batchId] for dedup, most-recent-last, bounded to
     * [MAX_REMEMBERED]. Re-adding an existing id just moves it to the end.
     */
    fun remember(acked: List<String>, batchId: String): List<String> {
        // Drop any earlier copy first so an id is never stored twice. For example, [a, b] plus a
        // gives [b, a].
        val without = acked.filterNot { it == batchId }
        // takeLast keeps the newest MAX_REMEMBERED ids, so adding a 21st id evicts the oldest.
        return (without + batchId).takeLast(MAX_REMEMBERED)
    }

    /** Trimmed, bounded failure_reason for the wire. */
    fun reason(raw: String?): String {
        // Newlines become spaces before trimming. Null or blank input falls back to the default
        // text.
        val cleaned = raw?.replace('\n', ' ')?.trim().orEmpty()
        return if (cleaned.isEmpty()) "apply failed" else cleaned.take(MAX_REASON)
    }

    /** Build the ack request for an outcome. [failureReason] null = acked. */
    fun request(batchId: String, failureReason: String?): DeliveryAckRequest =
        if (failureReason == null) {
            // Gson omits null fields by default, so an acked request sends no failure_reason.
            DeliveryAckRequest(deliveryBatchId = batchId, ackedStatus = ACKED)
        } else {
            // A whitespace-only reason still yields a failed ack, carrying the default text.
            DeliveryAckRequest(deliveryBatchId = batchId, ackedStatus = FAILED,
                failureReason = reason(failureReason))
        }

    /**
     * True when the response code is a terminal outcome that must not be
     * retried: any 2xx, or 403, 404 or 422.
     */
    fun isFinal(code: Int): Boolean = code in 200..299 || code == 403 || code == 404 || code == 422
}
