package com.evvirix.adnavplayer.ui

import kotlinx.coroutines.channels.Channel

/**
 * Each Wake goes to exactly one receiver; throws if the channel is closed.
 */
internal suspend fun awaitWake(wakes: Channel<Wake>): Wake =
    // Suspends until a Wake arrives.
    wakes.receive()
