package com.evvirix.adnavplayer.playback

// Text and layout of the pairing-status corner.
object PairingCorner {
    // Glyph row heights in px.
    val ROW_HEIGHTS_PX = listOf(12, 20, 32, 48, 72)
    // Vertical gap between the glyph rows.
    const val GAP_PX = 2
    // Offset of the first row.
    const val MARGIN_PX = 1

    const val CONNECTING = "ЖДИТЕ"
    const val NO_SERVER = "НЕТ СЕРВЕРА"
    const val NO_NETWORK = "НЕТ СЕТИ"

    // Prefers the given code; otherwise shows only network/server availability.
    fun text(code: String?, networkConnected: Boolean, serverReachable: Boolean): String {
        // A code wins over status; whitespace is trimmed and a blank code counts as absent.
        if (!code.isNullOrBlank()) return code.trim()
        // Network is checked first, so lost network is never reported as a server fault.
        if (!networkConnected) return NO_NETWORK
        if (!serverReachable) return NO_SERVER
        return CONNECTING
    }

    // Top offset (px, relative to zone top) and height of each glyph row.
    data class Row(val topPx: Int, val heightPx: Int)

    fun rows(heights: List<Int> = ROW_HEIGHTS_PX): List<Row> {
        var y = MARGIN_PX
        return heights.map { h ->
            val row = Row(topPx = y, heightPx = h)
            // Default heights give tops 1, 15, 37, 71, 121.
            y += h + GAP_PX
            row
        }
    }

    // Reachable when no failure was recorded or the last success is not older than the last failure.
    fun serverReachable(lastServerOkMs: Long, lastServerFailMs: Long): Boolean =
        lastServerFailMs == 0L || lastServerOkMs >= lastServerFailMs
}
