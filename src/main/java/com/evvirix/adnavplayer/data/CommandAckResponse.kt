package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/** Reply of a command ack. Every field is nullable, so a sparse body still parses. */
data class CommandAckResponse(
    @SerializedName("id") val id: String? = null,
    @SerializedName("status") val status: String? = null,
)
