package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/** Reply of the heartbeat; [heartbeatIntervalSeconds], when given, sets the next interval. */
data class HeartbeatResponse(
    @SerializedName("status") val status: String? = null,
    @SerializedName("server_time") val serverTime: String? = null,
    @SerializedName("heartbeat_interval_seconds") val heartbeatIntervalSeconds: Int? = null,
)
