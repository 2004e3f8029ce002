package com.evvirix.adnavplayer.update

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import com.evvirix.adnavplayer.BuildConfig
import com.evvirix.adnavplayer.data.ApiClient
import com.evvirix.adnavplayer.data.AppReleaseDto
import com.evvirix.adnavplayer.data.storage.SharedPrefsTokenStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File
import java.io.FileOutputStream

/**
 * Self-update engine for the whole APK. The stateless decisions live in [AppUpdateDecision], the
 * file verification in [ApkFiles]; this class only sequences network, files and the
 * PackageInstaller commit, and publishes [state] for the player's update overlay.
 *
 * ## Flow (entrypoint [checkAndInstall])
 *
 *  1. token from SharedPrefs (none yet → "no session")
 *  2. GET /app/latest with the ETag of the cached release [AppUpdateDecision.ifNoneMatch]
 *       204 → no release · 304 → cached release still valid · 200 → fresh [AppReleaseDto]
 *       401 → unauthorized · 403 → scope missing · 404 → not found · 503 → core unavailable
 *  3. [AppUpdateDecision.decide]
 *  4. download → stream to a .part file in cache/updates (max 200 MiB, progress into [state])
 *     → size + sha256 verification after renaming it into place
 *  5. wait while [assetsBusy] reports package assets still downloading
 *  6. PackageInstaller: a full-install session, the APK copied in, commit with a PendingIntent on
 *     [InstallResultReceiver]. Under DeviceOwner that is a silent install; otherwise the system
 *     asks the user to confirm.
 *
 * The production instance is [get] (app context). Fields touched from both the IO coroutine and
 * the InstallResultReceiver are @Volatile / StateFlow.
 */
class AppUpdater private constructor(context: Context) {

    /** Application context. Does not leak the activity, because [instance] lives for the process. */
    private val app: Context = context.applicationContext

    /** Single-flight for [checkAndInstall]. */
    private val mutex = Mutex()

    private val _state = MutableStateFlow<AppUpdateState>(AppUpdateState.Idle)

    /** Public publication of the update state for the UI overlay / metrics. */
    val state: StateFlow<AppUpdateState> = _state

    /** Time (wall clock, ms) of the last check attempt; null = none yet. */
    @Volatile
    var lastCheckedAtMs: Long? = null
        private set

    /** ETag of the release in [cachedRelease]; replays as If-None-Match on subsequent calls. */
    @Volatile
    private var lastEtag: String? = null

    /** Release body for the last recorded ETag; handed to the decision alongside a 304. */
    @Volatile
    private var cachedRelease: AppReleaseDto? = null

    /**
     * Probe for "are package assets downloading right now?". While true, the install leg is held
     * up to [ASSETS_WAIT_MAX_MS]. Default: never busy.
     */
    @Volatile
    var assetsBusy: () -> Boolean = { false }

    /**
     * A check is running (the mutex is held) or the published state is an in-progress one.
     */
    val inProgress: Boolean
        get() = mutex.isLocked || _state.value.inProgress

    /**
     * Is the app the device owner? Under DeviceOwner the install session does not ask for
     * confirmation; otherwise the system shows its confirm dialog.
     */
    fun isDeviceOwner(): Boolean = try {
        // The cast yields null when the service is missing, and == true maps that null to false.
        app.getSystemService(Context.DEVICE_POLICY_SERVICE)
            .let { it as? DevicePolicyManager }
            ?.isDeviceOwnerApp(app.packageName) == true
    } catch (e: Exception) {
        // Any failure reads as "not device owner".
        false
    }

    /**
     * Full check. [requestedVersionCode] is the versionCode delivered together with the update
     * trigger and is passed to the decision as context.
     *
     * Never throws — every failure becomes [AppUpdateState.Failed]. [beforeCommit] is an optional
     * hook called right before the PackageInstaller commit (after the download and the asset
     * wait); a failure in it is logged and the install goes on.
     */
    suspend fun checkAndInstall(
        reason: String,
        requestedVersionCode: Int? = null,
        beforeCommit: (suspend () -> Unit)? = null,
    ): AppUpdateState = mutex.withLock {
        // UpdateException messages are already readable reasons and are not logged with a stack.
        // Any other exception is logged in full.
        val next = try {
            runCheck(reason, requestedVersionCode, beforeCommit)
        } catch (e: UpdateException) {
            AppUpdateState.Failed(e.message ?: "update failed")
        } catch (e: Exception) {
            Log.w(TAG, "update ($reason) failed", e)
            AppUpdateState.Failed(e.message ?: e.javaClass.simpleName)
        }
        // Replaces whatever intermediate state runCheck published (Checking, Downloading) with the
        // final result. Installing was published before the commit; the InstallResultReceiver's
        // state may already stand in its place and is kept.
        if (next !is AppUpdateState.Installing) _state.value = next
        Log.i(TAG, "update ($reason): ${next.label()}")
        next
    }

    private suspend fun runCheck(
        reason: String,
        requestedVersionCode: Int?,
        beforeCommit: (suspend () -> Unit)?,
    ): AppUpdateState {
        _state.value = AppUpdateState.Checking(reason)
        // Set before the token lookup, so a "no session" attempt still counts as a check.
        lastCheckedAtMs = System.currentTimeMillis()
        val token = SharedPrefsTokenStorage(app).load()?.accessToken
            ?: throw UpdateException("no session")

        // 1. /app/latest with ETag, then the decision.
        val outcome = withContext(Dispatchers.IO) { fetchLatest(token) }
        val decision = AppUpdateDecision.decide(
            outcome,
            BuildConfig.VERSION_CODE,
            requestedVersionCode,
            cachedRelease,
        )
        val release = when (decision) {
            is AppUpdateDecision.Decision.UpToDate ->
                return AppUpdateState.UpToDate(cachedRelease?.versionCode, decision.reason)
            is AppUpdateDecision.Decision.Rejected -> throw UpdateException(decision.reason)
            is AppUpdateDecision.Decision.Unavailable -> throw UpdateException(decision.reason)
            is AppUpdateDecision.Decision.Install -> decision.release
        }
        Log.i(TAG, "release v${release.versionCode} (${release.versionName}) available, installed ${BuildConfig.VERSION_CODE}")

        // 2. Download + verify in the background.
        val apk = withContext(Dispatchers.IO) { downloadVerified(token, release) }

        // 3. Do not install while package assets are still downloading.
        waitForAssetsIdle()

        // 4. Give the caller a last chance to prepare before the commit.
        if (beforeCommit != null) try {
            beforeCommit()
        } catch (e: Exception) {
            Log.w(TAG, "beforeCommit hook failed: ${e.message}")
        }

        // 5. Hand it off to the PackageInstaller. Progress after this point comes via the
        // InstallResultReceiver (onPendingUserAction / onInstallSucceeded / onInstallFailed).
        return withContext(Dispatchers.IO) { install(apk, release.versionCode) }
    }

    /** GET /app/latest with the cached ETag → outcome. Any exception becomes an Error outcome;
     * 204/304 are valid outcomes, not exceptions. */
    private suspend fun fetchLatest(token: String): AppUpdateDecision.LatestOutcome {
        return try {
            val response = ApiClient.deviceApi.getLatestApp(
                authorization = "Bearer $token",
                ifNoneMatch = AppUpdateDecision.ifNoneMatch(lastEtag, cachedRelease),
                channel = BuildConfig.UPDATE_CHANNEL,
            )
            when (response.code()) {
                200 -> {
                    val body = response.body()
                        ?: return AppUpdateDecision.LatestOutcome.Error("empty /app/latest body")
                    // The body and its ETag are stored together. The ETag comes from the header,
                    // or else is derived from sha256, and is null only when both are missing.
                    cachedRelease = body
                    // Without an ETag header the ETag is synthesized from sha256 so that the
                    // If-None-Match caching keeps working.
                    lastEtag = response.headers()["ETag"]
                        ?: body.sha256?.let(AppUpdateDecision::etagFor)
                    AppUpdateDecision.LatestOutcome.Ok(body, lastEtag)
                }
                204 -> {
                    // Both are cleared together, so an ETag never outlives the release body it
                    // describes.
                    cachedRelease = null
                    lastEtag = null
                    AppUpdateDecision.LatestOutcome.NoRelease
                }
                // cachedRelease is left untouched; the decision uses it as the still-valid
                // release.
                304 -> AppUpdateDecision.LatestOutcome.NotModified
                401 -> AppUpdateDecision.LatestOutcome.Error("unauthorized (401)")
                403 -> AppUpdateDecision.LatestOutcome.Error("scope missing (403)")
                404 -> AppUpdateDecision.LatestOutcome.Error("not found (404)")
                503 -> AppUpdateDecision.LatestOutcome.Error("core unavailable (503)")
                else -> AppUpdateDecision.LatestOutcome.Error("HTTP ${response.code()}")
            }
        } catch (e: Exception) {
            // Transport failures become an Error outcome, so the decision step sees them instead
            // of an exception.
            AppUpdateDecision.LatestOutcome.Error(e.message ?: "network error")
        }
    }

    /**
     * Streams the release APK into a .part file in cache/updates, renames it into place and
     * verifies size and sha256. An already verified file for the same version is reused. The
     * result is the verified .apk.
     */
    private suspend fun downloadVerified(token: String, release: AppReleaseDto): File {
        val expectedSha = release.sha256
            ?: throw UpdateException("release without sha256")
        val dir = File(app.cacheDir, "updates")
        if (!dir.exists() && !dir.mkdirs()) throw UpdateException("cannot create ${dir.path}")
        // Remove files left from earlier downloads that are no longer needed.
        ApkFiles.staleFiles(dir.listFiles()?.toList().orEmpty(), release.versionCode, BuildConfig.VERSION_CODE)
            .forEach { if (!it.delete()) Log.w(TAG, "cannot delete stale ${it.name}") }

        val target = File(dir, ApkFiles.apkName(release.versionCode))
        if (target.exists()) {
            // A file already on disk for this version is reused only when its sha256 matches;
            // otherwise it is deleted and downloaded again.
            if (ApkFiles.isVerified(target, expectedSha)) {
                Log.i(TAG, "reusing verified ${target.name}")
                return target
            }
            // Removed so the fresh download can take its place through the rename.
            target.delete()
        }

        val part = File(dir, target.name + ".part")
        // Leftovers from an aborted earlier attempt are removed before streaming starts.
        if (part.exists()) part.delete()
        _state.value = AppUpdateState.Downloading(
            versionCode = release.versionCode,
            progress = 0f,
            bytesDone = 0,
            bytesTotal = release.sizeBytes ?: -1L,
        )

        val response = ApiClient.deviceApi.downloadApp(
            authorization = "Bearer $token",
            versionCode = release.versionCode,
            channel = BuildConfig.UPDATE_CHANNEL,
        )
        if (!response.isSuccessful) throw UpdateException("download HTTP ${response.code()}")
        val body = response.body() ?: throw UpdateException("empty download body")

        // The expected length prefers the response's Content-Length, then the release's sizeBytes,
        // else -1 for unknown. The 209_715_200 cap is 200 MiB (200 × 1024 × 1024). An unknown
        // total (-1) passes this pre-check, so the cap is also enforced per chunk inside the loop.
        val total = body.contentLength().takeIf { it > 0 } ?: (release.sizeBytes ?: -1L)
        if (total > 209_715_200L) {
            throw UpdateException("apk too large: $total bytes")
        }
        try {
            body.byteStream().use { input ->
                FileOutputStream(part).use { out ->
                    val buffer = ByteArray(64 * 1024)
                    var done = 0L
                    var sinceProgress = 0L
                    var read: Int
                    while (input.read(buffer).also { read = it } >= 0) {
                        out.write(buffer, 0, read)
                        done += read
                        sinceProgress += read
                        // The check runs after the write, so the .part file can grow up to one 64
                        // KiB buffer past the cap before the throw. The finally block below
                        // deletes it.
                        if (done > 209_715_200L) {
                            throw UpdateException("apk too large (> 209715200 bytes)")
                        }
                        // Progress is published every 256 KiB, i.e. every four full buffers.
                        // Example: 52_428_800 of 104_857_600 bytes gives 0.5. With an unknown
                        // total, progress is -1f.
                        if (sinceProgress >= PROGRESS_STEP_BYTES) {
                            sinceProgress = 0
                            _state.value = AppUpdateState.Downloading(
                                versionCode = release.versionCode,
                                progress = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else -1f,
                                bytesDone = done,
                                bytesTotal = total,
                            )
                        }
                    }
                    out.flush()
                }
            }
            if (!part.renameTo(target)) throw UpdateException("rename failed")
        } finally {
            // This runs on every exit path. After a successful rename the .part file no longer
            // exists, so only aborted or oversized downloads are removed here.
            if (part.exists()) part.delete()
        }

        // Verification after the rename.
        release.sizeBytes?.let { expected ->
            if (target.length() != expected) {
                // A rejected file is deleted, so a later attempt re-downloads instead of reusing
                // it.
                target.delete()
                throw UpdateException("size mismatch: ${target.length()} != $expected")
            }
        }
        // Size is compared first because it is cheap; the hash is only computed when the size fits
        // or is unknown.
        if (!ApkFiles.isVerified(target, expectedSha)) {
            target.delete()
            throw UpdateException("sha256 mismatch")
        }
        _state.value = AppUpdateState.Downloading(
            versionCode = release.versionCode,
            progress = 1f,
            bytesDone = target.length(),
            bytesTotal = target.length(),
        )
        return target
    }

    /**
     * Polls [assetsBusy] every [ASSETS_WAIT_STEP_MS] for up to [ASSETS_WAIT_MAX_MS]; fails if the
     * assets are still busy afterwards.
     */
    private suspend fun waitForAssetsIdle() {
        var waited = 0L
        // At most 300 polls of 1 s, so about 5 minutes. A probe that never reports idle holds the
        // install leg for that long.
        while (assetsBusy() && waited < ASSETS_WAIT_MAX_MS) {
            delay(ASSETS_WAIT_STEP_MS)
            waited += ASSETS_WAIT_STEP_MS
        }
        // Probed again because the loop can also end on timeout. If the assets go idle exactly
        // then, the install proceeds.
        if (assetsBusy()) throw UpdateException("package assets still downloading")
    }

    /**
     * PackageInstaller session (full install of this package) → copy the APK → commit.
     */
    private fun install(file: File, versionCode: Int): AppUpdateState {
        val installer = app.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply {
                setAppPackageName(app.packageName)
                setSize(file.length())
                // setRequireUserAction exists only from API 31. Below that the call is skipped and
                // the session keeps the platform default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Commits we initiate are allowed to install without user action (DeviceOwner).
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
            }
        val sessionId = installer.createSession(params)
        // A copy or commit that fails abandons the session, so no partial session is left behind.
        try { installer.openSession(sessionId).use { session ->
            session.openWrite("base.apk", 0, file.length()).use { out ->
                file.inputStream().use { it.copyTo(out) }
                // Flushes the copied bytes to storage before the session is committed.
                session.fsync(out)
            }
            val intent = Intent(app, InstallResultReceiver::class.java)
                .setAction(InstallResultReceiver.ACTION)
                .putExtra(InstallResultReceiver.EXTRA_VERSION_CODE, versionCode)
            // FLAG_MUTABLE is required from Android 12 for the installer to add its status extras
            // to the broadcast. FLAG_UPDATE_CURRENT refreshes version_code on the PendingIntent
            // already held under REQUEST_CODE.
            val pending = PendingIntent.getBroadcast(
                app, REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0),
            )
            // Installing is published before commit, so the receiver's callbacks for this session
            // always arrive after it.
            _state.value = AppUpdateState.Installing(versionCode)
            Log.i(TAG, "committing install session $sessionId for v$versionCode (deviceOwner=${isDeviceOwner()})")
            session.commit(pending.intentSender)
        } } catch (e: Exception) {
            installer.abandonSession(sessionId)
            throw e
        }
        // The outcome arrives later via InstallResultReceiver; until then the state is Installing.
        return AppUpdateState.Installing(versionCode)
    }

    /** States confirmed from the outside by InstallResultReceiver. */
    fun onPendingUserAction(versionCode: Int) {
        _state.value = AppUpdateState.PendingUserAction(versionCode)
    }

    /**
     * Called by the InstallResultReceiver on success; the state stays at "installing" until the
     * updated app replaces the process.
     */
    fun onInstallSucceeded(versionCode: Int) {
        // Success keeps Installing, because the process is replaced by the updated app.
        _state.value = AppUpdateState.Installing(versionCode)
    }

    fun onInstallFailed(reason: String) {
        _state.value = AppUpdateState.Failed(reason)
    }

    /** Thrown inside a check attempt, caught and turned into [AppUpdateState.Failed]. */
    private class UpdateException(message: String) : Exception(message)

    companion object {
        private const val TAG = "AppUpdater"
        /**
         * Fixed request code, so every commit reuses the same PendingIntent slot.
         */
        private const val REQUEST_CODE = 4280395
        private const val PROGRESS_STEP_BYTES = 256 * 1024L
        private const val ASSETS_WAIT_MAX_MS = 300_000L
        private const val ASSETS_WAIT_STEP_MS = 1_000L

        @Volatile
        private var instance: AppUpdater? = null

        /**
         * Process instance. Takes the app context, so any caller can be passed without leaking
         * an activity.
         */
        fun get(context: Context): AppUpdater =
            instance ?: synchronized(this) {
                // Second null check inside the lock, so concurrent first calls create only one
                // instance.
                instance ?: AppUpdater(context).also { instance = it }
            }
    }
}
