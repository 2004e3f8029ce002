package com.evvirix.adnavplayer.ui

import android.app.Activity
import android.media.AudioManager
import android.util.Log
import android.view.WindowManager
import com.evvirix.adnavplayer.playback.BrightnessSchedule
import com.evvirix.adnavplayer.runtime.DeviceSettingsStore
import com.evvirix.adnavplayer.runtime.ServerClock
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/**
 * Applies the config's screen settings while playback runs: the window brightness the schedule
 * gives now ([BrightnessSchedule.effectivePct] over the base level, floored at
 * [BrightnessSchedule.MIN_PCT]), re-evaluated at each minute and on each config change, and the
 * media volume when [applyVolume] (screens without sound leave it). A setting the config lacks is
 * left to the system.
 */
internal suspend fun applyScreenSettings(activity: Activity, store: DeviceSettingsStore, applyVolume: Boolean) {
    val audio = activity.getSystemService(AudioManager::class.java)
    store.config.collectLatest { config ->
        val settings = DeviceSettingsStore.toSettings(config)
        if (applyVolume && settings.volumePct != null && audio != null) {
            val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, (settings.volumePct * max / 100f).roundToInt(), 0)
            Log.i("PlaybackScreen", "volume ${settings.volumePct}%")
        }
        var applied: Int? = -1
        while (true) {
            val now = ServerClock.now()
            val pct = BrightnessSchedule.safePct(
                BrightnessSchedule.effectivePct(settings.brightnessPct, settings.rules, now, settings.timezone)
            )
            if (pct != applied) {
                applied = pct
                activity.window.attributes = activity.window.attributes.apply {
                    screenBrightness = pct?.let { it / 100f } ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                }
                Log.i("PlaybackScreen", "brightness " + (pct?.let { "$it%" } ?: "system"))
            }
            delay(60_000L - now % 60_000L)
        }
    }
}
