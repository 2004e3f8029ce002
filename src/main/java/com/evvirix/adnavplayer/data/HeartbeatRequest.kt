package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/** Body of POST api/v1/device/heartbeat. */
data class HeartbeatRequest(
    @SerializedName("status") val status: String,
    @SerializedName("mode") val mode: String?,
    @SerializedName("sent_at") val sentAt: String,
    @SerializedName("current_content_version_id") val currentContentVersionId: String?,
    @SerializedName("cpu_pct") val cpuPct: Double?,
    @SerializedName("mem_pct") val memPct: Double?,
    @SerializedName("disk_pct") val diskPct: Double?,
    @SerializedName("player_version") val playerVersion: String,
    @SerializedName("player_version_code") val playerVersionCode: Int,
    @SerializedName("diagnostics") val diagnostics: Map<String, Any>?,
)
