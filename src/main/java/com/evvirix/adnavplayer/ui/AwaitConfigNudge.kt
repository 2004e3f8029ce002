package com.evvirix.adnavplayer.ui

import kotlinx.coroutines.channels.Channel

/**
 * Suspends until one nudge arrives; throws instead if the channel is closed.
 */
private suspend fun awaitConfigNudge(configNudge: Channel<Unit>) {
    configNudge.receive()
}
