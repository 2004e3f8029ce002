package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/** Body of POST api/v1/device/commands/{commandId}/ack. */
data class CommandAckRequest(
    @SerializedName("status") val status: String,
    @SerializedName("message") val message: String? = null,
) {
    companion object {
        const val DONE = "done"
        const val FAILED = "failed"
        /** A command type this player does not run. */
        const val UNSUPPORTED = "unsupported"
    }
}
