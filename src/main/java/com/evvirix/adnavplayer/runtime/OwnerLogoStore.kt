package com.evvirix.adnavplayer.runtime

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.evvirix.adnavplayer.data.ApiClient
import com.evvirix.adnavplayer.data.DeviceConfigResponse
import com.evvirix.adnavplayer.data.LogoAccessRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Owner brand logo cached on device.
 *
 * The logo pointer comes from the device-config; it is resolved through the logo-access
 * endpoint with the device bearer token, and the returned `data.url` is downloaded to a
 * local file.
 *
 * Re-fetch happens when the logo `asset_id` changes, or if the cached file is missing.
 * [path] is a StateFlow observers use to show/hide the logo.
 */
object OwnerLogoStore {
    private const val TAG = "OwnerLogo"
    private const val PREFS = "adnav_owner_logo"
    private const val KEY_ASSET = "asset_id"
    private const val KEY_PATH = "path"

    /** Absolute path of the cached logo file, or null if none. */
    private val _path = MutableStateFlow<String?>(null)
    val path: StateFlow<String?> = _path.asStateFlow()

    // [path] is seeded by [load]; [loaded] ensures the cached pointer is read from prefs only once.
    @Volatile private var loaded = false
    private val lock = Mutex()

    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /** Seed the in-memory path from the cached pointer on first read. */
    fun load(context: Context) {
        if (loaded) return
        loaded = true
        val p = prefs(context).getString(KEY_PATH, null)
        // A stored path whose file is gone seeds null, so the next sync downloads the logo again.
        _path.value = p?.takeIf { File(it).exists() }
    }

    /**
     * Reconcile the cached logo with the logo pointer the device-config carries: clear it when
     * there is none, otherwise resolve and download it when the asset changed or the cached file
     * is missing. Resolve/download failures are logged, not thrown.
     */
    suspend fun sync(context: Context, config: DeviceConfigResponse, accessToken: String?) {
        // Serializes syncs so two calls never download into, or delete from, the branding
        // directory at once.
        lock.withLock {
            load(context)
            val p = prefs(context)
            val logo = config.ownerLogo
            if (logo == null) {
                // Only clears when a logo is shown. This removes every branding file and both
                // prefs keys.
                if (_path.value != null) {
                    File(context.filesDir, "branding").listFiles()?.forEach { it.delete() }
                    p.edit().clear().apply()
                    _path.value = null
                }
                return
            }
            val cachedAsset = p.getString(KEY_ASSET, null)
            // Skips only when the asset matches and a path is held. A missing file leaves path
            // null, so it falls through and downloads again.
            if (logo.assetId == cachedAsset && _path.value != null) return // already have it

            try {
                val resolve = ApiClient.deviceApi.resolveLogo(
                    ApiClient.mediaUrl(logo.accessUrl),
                    "Bearer $accessToken",
                    LogoAccessRequest(logo.assetId),
                )
                val access = resolve.body()?.data
                // A non-2xx reply or missing data keeps the current logo and prefs unchanged.
                if (!resolve.isSuccessful || access == null) {
                    Log.w(TAG, "logo-access HTTP ${resolve.code()}")
                    return
                }

                val dir = File(context.filesDir, "branding")
                val file = withContext(Dispatchers.IO) {
                    dir.mkdirs()
                    val target = File(dir, "logo-${access.versionId}")
                    http.newCall(Request.Builder().url(ApiClient.mediaUrl(access.url)).build())
                        .execute().use { r ->
                            val body = r.body
                            if (!r.isSuccessful || body == null) return@withContext null
                            // Writes to a ".part" file and renames it, so the path never points at
                            // a partial download. An empty body counts as a failure.
                            val tmp = File(dir, target.name + ".part")
                            tmp.outputStream().use { out ->
                                body.byteStream().use { input -> input.copyTo(out) }
                            }
                            if (tmp.length() > 0 && tmp.renameTo(target)) {
                                // Replace the single cached logo: drop older versions.
                                dir.listFiles()?.filter { it != target }?.forEach { it.delete() }
                                target
                            } else {
                                tmp.delete()
                                null
                            }
                        }
                }
                if (file != null) {
                    // Prefs change only after a successful rename, so a failed download is retried
                    // on the next sync.
                    p.edit().putString(KEY_ASSET, logo.assetId).putString(KEY_PATH, file.path).apply()
                    _path.value = file.path
                }
            } catch (e: Exception) {
                Log.w(TAG, "logo sync failed: ${e.message}")
            }
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
