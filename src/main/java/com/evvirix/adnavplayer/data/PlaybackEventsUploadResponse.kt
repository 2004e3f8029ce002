/*
 * Holds an upload reply: a batch id plus the received and deduplicated event counts, mapped from
 * snake_case JSON.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class PlaybackEventsUploadResponse(
    @SerializedName("batch_id") val batchId: String,
    @SerializedName("received_count") val receivedCount: Int,
    @SerializedName("deduplicated_count") val deduplicatedCount: Int,
)
