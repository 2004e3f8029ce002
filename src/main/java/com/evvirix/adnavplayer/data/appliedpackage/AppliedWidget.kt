package com.evvirix.adnavplayer.data.appliedpackage

/**
 * A widget (clock/weather/text) laid over the layout.
 */
data class AppliedWidget(
    val kind: String?,
    val position: String?,
    val text: String?,       // optional static text
)
