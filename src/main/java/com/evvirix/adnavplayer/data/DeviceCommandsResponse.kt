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

/** The command types the player runs, as the server names them. */
object DeviceCommandTypes {
    /** Check for a release and install it; payload `version_code` names the version asked for. */
    const val APP_UPDATE = "app_update"
    /** Re-read the device config. */
    const val CONFIG_RELOAD = "config_reload"
    /** Check the current package now. */
    const val PACKAGE_SYNC = "package_sync"
    /** Upload a screenshot of the screen, tagged with the command id. */
    const val SCREENSHOT = "screenshot"
}
