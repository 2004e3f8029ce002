package com.evvirix.adnavplayer.data

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/** Reply of GET api/v1/device/commands/next: the pending remote commands. */
data class DeviceCommandsResponse(
    @SerializedName("commands") val commands: List<DeviceCommandDto>? = null,
)

/** One remote command; the payload's shape depends on the type. */
data class DeviceCommandDto(
    @SerializedName("id") val id: String,
    @SerializedName("type") val type: String,
    @SerializedName("payload") val payload: JsonElement? = null,
)
