package com.evvirix.adnavplayer.playback

/**
 * Decides how the player can start itself after reboot / process death.
 */
object AutostartPolicy {
    /** Below this SDK level there is no background-start restriction. */
    const val RESTRICTED_FROM_SDK = 29

    /** Corner badge labels reflecting the resolved autostart mode. */
    const val CORNER_ON = "АВТО ДА"
    const val CORNER_OFF = "АВТО НЕТ"

    enum class Mode(val wire: String) {
        LEGACY("legacy"),       // Android 9 and below
        SYSTEM("system"),       // background activity start granted
        HOME("home"),           // chosen as default launcher
        OVERLAY("overlay"),     // overlay permission granted
        BLOCKED("blocked"),     // nothing granted
    }

    /**
     * Pure decision.
     * @param sdkInt Build.VERSION.SDK_INT
     * @param canDrawOverlays whether the overlay permission is granted
     * @param isDefaultHome whether the app is the default launcher
     * @param backgroundStartGranted whether background activity starts are allowed
     */
    fun mode(
        sdkInt: Int,
        canDrawOverlays: Boolean,
        isDefaultHome: Boolean,
        backgroundStartGranted: Boolean = false,
    ): Mode = when {
        // First match wins. Below SDK 29 no grant is consulted, and a default launcher with
        // overlay also granted resolves to HOME, not OVERLAY.
        sdkInt < RESTRICTED_FROM_SDK -> Mode.LEGACY
        backgroundStartGranted -> Mode.SYSTEM
        isDefaultHome -> Mode.HOME
        canDrawOverlays -> Mode.OVERLAY
        else -> Mode.BLOCKED
    }

    /** Prompt only when blocked, and not again until [REPROMPT_AFTER_MS] has passed since the last prompt. */
    fun needsPrompt(mode: Mode, sinceLastPromptMs: Long?): Boolean {
        // Any granted mode, including LEGACY, never prompts.
        if (mode != Mode.BLOCKED) return false
        // Null means never prompted, so prompt now. Exactly 30 000 ms since the last prompt
        // already prompts again.
        return sinceLastPromptMs == null || sinceLastPromptMs >= REPROMPT_AFTER_MS
    }

    const val REPROMPT_AFTER_MS = 30_000L
}
