/*
 * Builds the JSON body for a screenshot upload, with Gson mapping each field to a snake_case key;
 * the image is sent as a base64 string together with its pixel width, height, kind and capture
 * time.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/**
 * Only the first five fields are required; the six trailing ids default to null, so callers pass
 * just the ones that apply.
 */
data class ScreenshotUploadRequest(
    @SerializedName("image_base64")
    val imageBase64: String,
    @SerializedName("kind")
    val kind: String,
    @SerializedName("captured_at")
    val capturedAt: String,
    @SerializedName("width")
    val width: Int,
    @SerializedName("height")
    val height: Int,
    @SerializedName("command_id")
    val commandId: String? = null,
    @SerializedName("screen_id")
    val screenId: String? = null,
    @SerializedName("booking_id")
    val bookingId: String? = null,
    @SerializedName("playlist_item_id")
    val playlistItemId: String? = null,
    @SerializedName("content_version_id")
    val contentVersionId: String? = null,
    @SerializedName("client_ref")
    val clientRef: String? = null
)
