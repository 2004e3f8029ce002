package com.evvirix.adnavplayer.runtime

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.evvirix.adnavplayer.BuildConfig
import com.evvirix.adnavplayer.data.DeviceConfigResponse
import com.evvirix.adnavplayer.playback.BrightnessSchedule
import com.evvirix.adnavplayer.playback.ScreenSettings
import kotlinx.coroutines.flow.asStateFlow

/**
 * Cache for the device's settings (screen brightness/volume targets, the brightness rules,
 * timezone). Applying the settings is the responsibility of the caller (observing [config]) —
 * this store only persists them.
 */
class DeviceSettingsStore private constructor(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * load() runs while _config is initialized, so prefs and gson must stay declared above this
     * line. Moved below it, they would still be null when load() reads them.
     */
    private val _config = kotlinx.coroutines.flow.MutableStateFlow(load())
    val config: kotlinx.coroutines.flow.StateFlow<DeviceConfigResponse?> = _config.asStateFlow()

    /** ETag the server returned for the stored config. Scoped by player version code: an ETag
     *  stored by another player version is ignored. */
    var etag: String?
        get() = prefs.getString(KEY_ETAG, null)
            ?.takeIf { prefs.getInt(KEY_VERSION, -1) == BuildConfig.VERSION_CODE }
        set(value) {
            // The ETag is stamped with the same KEY_VERSION value the getter checks. An ETag
            // written without that stamp reads back as null.
            prefs.edit().putString(KEY_ETAG, value).putInt(KEY_VERSION, BuildConfig.VERSION_CODE).apply()
        }

    fun update(config: DeviceConfigResponse, etag: String?) {
        // JSON, ETag and version go into one editor, so they are committed together and never
        // describe different configs. apply() updates the in-memory prefs at once and writes to
        // disk later.
        prefs.edit()
            .putString(KEY_JSON, gson.toJson(config))
            .putString(KEY_ETAG, etag)
            .putInt(KEY_VERSION, BuildConfig.VERSION_CODE)
            .apply()
        _config.value = config
    }

    /**
     * Stored JSON that is corrupt or unparseable yields null, so the store starts empty instead of
     * crashing the constructor.
     */
    private fun load(): DeviceConfigResponse? = try {
        prefs.getString(KEY_JSON, null)?.let { gson.fromJson(it, DeviceConfigResponse::class.java) }
    } catch (_: Exception) { null }

    companion object {
        private const val PREFS = "adnav_device_settings"
        private const val KEY_JSON = "config_json"
        private const val KEY_ETAG = "config_etag"
        private const val KEY_VERSION = "config_player_version_code"

        @Volatile private var instance: DeviceSettingsStore? = null
        fun get(context: Context): DeviceSettingsStore =
            instance ?: synchronized(this) {
                // applicationContext keeps the process-wide singleton from holding on to an
                // Activity.
                instance ?: DeviceSettingsStore(context.applicationContext).also { instance = it }
            }

        /**
         * The one normalization from the wire config to the player's [ScreenSettings]: clamp to
         * the 0..100 contract, parse the brightness rules, and pass the timezone through.
         */
        fun toSettings(config: DeviceConfigResponse?): ScreenSettings {
            if (config == null) return ScreenSettings.NONE
            val screen = config.screen
            // Out-of-range values are clamped, not rejected: brightness 140 becomes 100 and -5
            // becomes 0. A missing screen block or field stays null.
            return ScreenSettings(
                brightnessPct = screen?.brightnessPct?.coerceIn(0, 100),
                volumePct = screen?.volumePct?.coerceIn(0, 100),
                rules = BrightnessSchedule.parseRules(screen?.brightnessRules),
                timezone = config.timezone,
            )
        }
    }
}
