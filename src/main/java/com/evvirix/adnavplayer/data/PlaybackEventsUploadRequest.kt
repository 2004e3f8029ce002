/*
 * Wraps playback events under the JSON key events for one upload.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class PlaybackEventsUploadRequest(
    @SerializedName("events") val events: List<PlaybackEventDto>,
)
