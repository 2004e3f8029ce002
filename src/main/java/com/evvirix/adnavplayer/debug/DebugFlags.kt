/*
 * Persists three runtime debug settings (two boolean switches and an API base URL) in one private
 * SharedPreferences file, with a getter and setter for each. Every call reopens the file through
 * prefs, so settings written through any Context are read back through any other; setters use
 * apply(), which updates the in-memory values at once and writes to disk in the background.
 */
package com.evvirix.adnavplayer.debug

import android.content.Context
import android.content.SharedPreferences
import com.evvirix.adnavplayer.data.ApiClient

/** Runtime debug switches stored in SharedPreferences. */
object DebugFlags {
    private const val PREFS = "adnav_debug"
    private const val KEY_MANUAL_FLOW = "use_manual_flow"
    private const val KEY_SURFACE_VIEW = "use_surface_view"
    private const val KEY_API_BASE_URL = "api_base_url"

    /**
     * Defaults to false until setManualFlow stores a value.
     */
    fun isManualFlowEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_MANUAL_FLOW, false)

    fun setManualFlow(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_MANUAL_FLOW, enabled).apply()
    }

    fun useSurfaceView(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SURFACE_VIEW, false)

    fun setSurfaceView(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_SURFACE_VIEW, enabled).apply()
    }

    /**
     * Falls back to ApiClient.DEFAULT_BASE_URL when no URL is stored; the elvis covers getString's
     * nullable return type.
     */
    fun apiBaseUrl(context: Context): String =
        prefs(context).getString(KEY_API_BASE_URL, ApiClient.DEFAULT_BASE_URL) ?: ApiClient.DEFAULT_BASE_URL

    fun setApiBaseUrl(context: Context, url: String) {
        prefs(context).edit().putString(KEY_API_BASE_URL, url).apply()
    }

    /**
     * Uses the application context, so callers may pass any Context.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
