package com.evvirix.adnavplayer.data

/** Visibility into stats-queue overflow: how often and how many events were
 *  lost to the bounded queue, and when the last gap happened. */
data class QueueGapStats(
    val gapCount: Int,
    val totalDropped: Int,
    val lastGapAtMs: Long,
)
