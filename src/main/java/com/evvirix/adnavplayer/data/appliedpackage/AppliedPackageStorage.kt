package com.evvirix.adnavplayer.data.appliedpackage

import android.content.Context
import android.content.SharedPreferences
import com.evvirix.adnavplayer.data.download.AssetCleanup

/**
 * Stores the applied package and the previous package on this device.
 *
 * [versionIdsOfOtherScreens] lists every content version a **different** screen's
 * Applied or Previous Package references, so per-screen content cleanup never
 * deletes an asset another screen still needs.
 */
class AppliedPackageStorage(
    context: Context,
    /** `null` = the default prefs key (the main screen). */
    val screenId: String? = null,
) {

    private val app: Context = context.applicationContext
    /**
     * Screen ids are sanitised into the file name, e.g. "lobby/2" becomes
     * "adnav_applied_package_screen_lobby_2"; null uses the bare main-screen name.
     */
    private val prefs = app.getSharedPreferences(prefsName(screenId), Context.MODE_PRIVATE)

    init {
        // Extra screens are recorded in the index so their storage can be found later.
        if (screenId != null) registerExtra(app, screenId)
    }

    /**
     * Stores the new Applied Package and keeps the current one as Previous.
     * Uses commit so the write is finished when this returns.
     */
    fun save(appliedPackage: AppliedPackage) {
        val editor = prefs.edit()
        // The current value is read before the edit is applied, so it becomes Previous. Only one
        // Previous is kept, and the older one is overwritten.
        val current = prefs.getString(KEY_PACKAGE, null)
        // With no current package, an existing Previous is left untouched rather than cleared.
        if (current != null) editor.putString(KEY_PREVIOUS, current)
        // Previous and current go out in one commit, so a reader never sees the new current paired
        // with a stale Previous.
        editor.putString(KEY_PACKAGE, AppliedPackageJson.encode(appliedPackage)).commit()
    }

    fun load(): AppliedPackage? = read(KEY_PACKAGE)

    fun loadPrevious(): AppliedPackage? = read(KEY_PREVIOUS)

    fun clear() {
        prefs.edit().remove(KEY_PACKAGE).remove(KEY_PREVIOUS).apply()
    }

    /**
     * Drop only the current Applied Package, keeping the Previous one.
     */
    fun debugDropCurrent() {
        prefs.edit().remove(KEY_PACKAGE).apply()
    }

    /**
     * Content versions that a screen **other than this one** still references via
     * its Applied or Previous Package, so the content cleanup for this screen
     * does not delete them.
     */
    fun versionIdsOfOtherScreens(): Set<String> {
        // null stands for the main screen. Filtering out this screen's own id means the main
        // screen checks only extras, and an extra screen checks the main one plus the other
        // extras.
        val scopes = (listOf<String?>(null) + extraScreenIds(app)).filter { it != screenId }
        // Collected into a set, so a version pinned by several screens appears once.
        return scopes.flatMapTo(mutableSetOf()) { screen ->
            val screenPrefs = app.getSharedPreferences(prefsName(screen), Context.MODE_PRIVATE)
            AssetCleanup.keepVersionIds(
                AppliedPackageJson.decode(screenPrefs.getString(KEY_PACKAGE, null)),
                AppliedPackageJson.decode(screenPrefs.getString(KEY_PREVIOUS, null)),
            )
        }
    }

    private fun read(key: String): AppliedPackage? {
        // getString throws ClassCastException if the key holds a non-string value. Such a read is
        // treated the same as no stored package.
        val json = try {
            prefs.getString(key, null)
        } catch (_: Exception) {
            null
        }
        return AppliedPackageJson.decode(json)
    }

    companion object {
        private const val PREFS_NAME = "adnav_applied_package"
        private const val KEY_PACKAGE = "applied_package"
        private const val KEY_PREVIOUS = "applied_package_previous"
        private const val INDEX_PREFS = "adnav_applied_package_index"
        private const val KEY_EXTRA_IDS = "extra_screen_ids"

        /** `null` (default) keys the main screen; any other id keys an extra screen. */
        private fun prefsName(screenId: String?): String =
            if (screenId == null) PREFS_NAME
            else "${PREFS_NAME}_screen_" +
                screenId.replace(Regex("[^A-Za-z0-9_-]"), "_")

        /** Registers an extra (non-main) screen id so its storage can be found later. */
        private fun registerExtra(context: Context, screenId: String) {
            // All index reads and writes lock the companion object, so concurrent registrations in
            // this process cannot lose each other's ids.
            synchronized(this) {
                val index = context.getSharedPreferences(INDEX_PREFS, Context.MODE_PRIVATE)
                // The set returned by SharedPreferences must not be modified, so a copy is edited
                // and written back.
                val ids = index.getStringSet(KEY_EXTRA_IDS, emptySet())?.toMutableSet()
                    ?: mutableSetOf()
                // The index is written only when the id is new, so constructing storage repeatedly
                // for the same screen costs no writes.
                if (ids.add(screenId)) {
                    index.edit().putStringSet(KEY_EXTRA_IDS, ids).commit()
                }
            }
        }

        /** Ids of all extra (non-main) screens this device tracks. */
        fun extraScreenIds(context: Context): Set<String> = synchronized(this) {
            val index = context.getSharedPreferences(INDEX_PREFS, Context.MODE_PRIVATE)
            index.getStringSet(KEY_EXTRA_IDS, emptySet())
                ?.toSet() ?: emptySet()
        }

        /**
         * Deregisters every extra screen id not in [keep] and wipes its prefs, so
         * a dropped screen's Applied/Previous records no longer pin their version
         * ids in [versionIdsOfOtherScreens].
         */
        fun retainExtras(context: Context, keep: Set<String>) {
            synchronized(this) {
                val app = context.applicationContext
                val index = app.getSharedPreferences(INDEX_PREFS, Context.MODE_PRIVATE)
                val current = index.getStringSet(KEY_EXTRA_IDS, emptySet()) ?: emptySet()
                val stale = current - keep
                // An empty keep deregisters every extra screen. The main screen's prefs are never
                // touched here.
                if (stale.isNotEmpty()) {
                    for (id in stale) {
                        // Each stale screen's prefs are wiped before its id leaves the index, so
                        // no prefs file stays populated after its id is gone.
                        app.getSharedPreferences(prefsName(id), Context.MODE_PRIVATE)
                            .edit().clear().commit()
                    }
                    index.edit().putStringSet(KEY_EXTRA_IDS, current - stale).commit()
                }
            }
        }
    }
}
