package com.evvirix.adnavplayer.playback

/** What one player output can drive; [OutputLayoutPlanner] drops screens beyond it. */
data class OutputLimits(val maxScreens: Int) {
    companion object {
        /** Every screen runs its own player and decoder, and boxes have few hardware decoders. */
        val ANDROID = OutputLimits(maxScreens = 4)
    }
}
