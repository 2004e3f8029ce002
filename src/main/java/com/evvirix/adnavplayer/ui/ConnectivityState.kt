package com.evvirix.adnavplayer.ui

/**
 * Coarse network quality reading.
 */
enum class ConnectivityState { ONLINE, DEGRADED }
