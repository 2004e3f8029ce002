package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/** Body of POST api/v1/device/commands/{commandId}/ack. */
data class CommandAckRequest(
    @SerializedName("status") val status: String,
    @SerializedName("message") val message: String? = null,
)
