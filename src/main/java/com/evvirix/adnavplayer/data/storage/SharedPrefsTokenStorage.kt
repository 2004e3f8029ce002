package com.evvirix.adnavplayer.data.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * [TokenStorage] backed by [EncryptedSharedPreferences] (AES256-GCM).
 *
 * On first use, any previous plain-text session from the legacy `adnav_session`
 * preference file is migrated into the encrypted store and the legacy file is cleared.
 */
class SharedPrefsTokenStorage(context: Context) : TokenStorage {

    private val appContext = context.applicationContext
    /**
     * Must be initialised before the init block runs, because migration reads and writes prefs.
     */
    private val prefs: SharedPreferences = buildSecurePrefs(appContext)

    init {
        migrateLegacyIfNeeded()
    }

    override fun save(session: StoredSession) {
        // commit() writes synchronously, so a load() right after sees the new session.
        prefs.edit()
            .putString(KEY_REGISTRATION_ID, session.registrationId)
            .putString(KEY_ACCESS_TOKEN, session.accessToken)
            .putString(KEY_REFRESH_TOKEN, session.refreshToken)
            .putInt(KEY_EXPIRES_IN, session.expiresIn)
            .putString(KEY_TENANT_ID, session.tenantId)
            .putString(KEY_SCREEN_ID, session.screenId)
            .putString(KEY_DESCRIPTION, session.description)
            .commit()
    }

    override fun load(): StoredSession? = readFrom(prefs)

    override fun clear() {
        prefs.edit().clear().commit()
    }

    private fun readFrom(p: SharedPreferences): StoredSession? {
        return try {
            // Any of these three keys missing means no session; the rest fall back to 0 or null.
            val registrationId = p.getString(KEY_REGISTRATION_ID, null) ?: return null
            val accessToken = p.getString(KEY_ACCESS_TOKEN, null) ?: return null
            val refreshToken = p.getString(KEY_REFRESH_TOKEN, null) ?: return null
            StoredSession(
                registrationId = registrationId,
                accessToken = accessToken,
                refreshToken = refreshToken,
                expiresIn = p.getInt(KEY_EXPIRES_IN, 0),
                tenantId = p.getString(KEY_TENANT_ID, null),
                screenId = p.getString(KEY_SCREEN_ID, null),
                description = p.getString(KEY_DESCRIPTION, null),
            )
        } catch (e: Exception) {
            // Read failures, such as a decrypt error or a value of the wrong type, count as no
            // stored session.
            null
        }
    }

    /** One-time copy of any session in the legacy plain-text file, then clear it. */
    private fun migrateLegacyIfNeeded() {
        // When a complete session is already stored, the legacy file is neither read nor cleared.
        if (readFrom(prefs) != null) return // already fully migrated
        val legacy = appContext.getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE)
        // An incomplete legacy session is not copied, and the legacy file is kept.
        val session = readFrom(legacy) ?: return
        // The new store is committed before the legacy file is cleared, so the session is never in
        // neither file.
        save(session)
        legacy.edit().clear().apply()
    }

    /**
     * Builds the encrypted prefs store. Falls back to a plain prefs file if creating
     * the encrypted store fails.
     */
    private fun buildSecurePrefs(ctx: Context): SharedPreferences {
        return try {
            val masterKey = MasterKey.Builder(ctx)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            // The fallback file has its own name, apart from the encrypted and legacy files. A
            // session saved there is read only while this creation keeps failing.
            EncryptedSharedPreferences.create(
                ctx,
                SECURE_PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Exception) {
            // Encrypted store unavailable — degrade gracefully to a plain prefs store.
            ctx.getSharedPreferences(SECURE_FALLBACK_PREFS_NAME, Context.MODE_PRIVATE)
        }
    }

    /**
     * These are on-disk file and key names; renaming one drops any data already stored under it.
     */
    private companion object {
        const val SECURE_PREFS_NAME = "adnav_session_secure"
        const val SECURE_FALLBACK_PREFS_NAME = "adnav_session_fallback"
        const val LEGACY_PREFS_NAME = "adnav_session"
        const val KEY_REGISTRATION_ID = "registration_id"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_EXPIRES_IN = "expires_in"
        const val KEY_TENANT_ID = "tenant_id"
        const val KEY_SCREEN_ID = "screen_id"
        const val KEY_DESCRIPTION = "description"
    }
}
