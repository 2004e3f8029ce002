package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/** Reply of the heartbeat. */
data class HeartbeatResponse(
    @SerializedName("status") val status: String? = null,
    @SerializedName("server_time") val serverTime: String? = null,
)
