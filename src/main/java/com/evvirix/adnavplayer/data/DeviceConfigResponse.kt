package com.evvirix.adnavplayer.data

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * GET api/v1/device/config. Every field is nullable with a null default, so a partial config
 * parses; the blocks that have their own parsers (idle promo, proof capture) stay raw JSON.
 */
data class DeviceConfigResponse(
    @SerializedName("registration_id") val registrationId: String? = null,
    @SerializedName("tenant_id") val tenantId: String? = null,
    @SerializedName("screen_id") val screenId: String? = null,
    @SerializedName("heartbeat_interval_seconds") val heartbeatIntervalSeconds: Int? = null,
    @SerializedName("commands_poll_interval_seconds") val commandsPollIntervalSeconds: Int? = null,
    @SerializedName("config_poll_interval_seconds") val configPollIntervalSeconds: Int? = null,
    @SerializedName("timezone") val timezone: String? = null,
    @SerializedName("screen") val screen: ScreenSettingsDto? = null,
    @SerializedName("owner_logo") val ownerLogo: OwnerLogoDto? = null,
    @SerializedName("idle_promo") val idlePromo: JsonElement? = null,
    @SerializedName("proof_capture") val proofCapture: JsonElement? = null,
    @SerializedName("output_layout") val outputLayout: OutputLayoutDto? = null,
)
