package com.evvirix.adnavplayer.playback

/** The player's screen settings normalised from the device config (DeviceSettingsStore.toSettings). */
data class ScreenSettings(
    val brightnessPct: Int?,
    val volumePct: Int?,
    val rules: List<BrightnessRule>,
    val timezone: String?,
) {
    companion object {
        /** No config: nothing to apply. */
        val NONE = ScreenSettings(null, null, emptyList(), null)
    }
}
