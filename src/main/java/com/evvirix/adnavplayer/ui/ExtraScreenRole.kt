package com.evvirix.adnavplayer.ui

/**
 * A screen id paired with its optional timezone.
 */
data class ExtraScreenRole(val screenId: String, val timezone: String?)
