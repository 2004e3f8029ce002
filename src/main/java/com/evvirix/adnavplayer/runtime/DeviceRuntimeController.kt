package com.evvirix.adnavplayer.runtime

import android.content.Context
import android.os.Build
import androidx.compose.runtime.mutableStateOf
import com.evvirix.adnavplayer.BuildConfig
import com.evvirix.adnavplayer.data.ApiClient
import com.evvirix.adnavplayer.data.CurrentPackageResponse
import com.evvirix.adnavplayer.data.HeartbeatRequest
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackage
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackageStorage
import com.evvirix.adnavplayer.data.appliedpackage.OfflineCachePolicy
import com.evvirix.adnavplayer.data.download.DownloadResult
import com.evvirix.adnavplayer.data.storage.SharedPrefsTokenStorage
import com.evvirix.adnavplayer.data.storage.StoredSession
import com.evvirix.adnavplayer.playback.PlaybackListBuilder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Owns the device's auth/config/package/download/cache state machine. On errors it
 * degrades to the offline cache or the no-content fallback.
 */
class DeviceRuntimeController(appContext: Context) {

    private val app: Context = appContext.applicationContext
    private val tokenStorage = SharedPrefsTokenStorage(app)
    private val appliedStorage = AppliedPackageStorage(app)

    private val stateHolder = mutableStateOf<RuntimeState>(RuntimeState.PreparingConfig)
    private fun setState(s: RuntimeState) { stateHolder.value = s }

    // Signals the main loop to start over (e.g. after a terminal auth failure).
    // Conflated so a signal sent before the loop waits on it is not lost.
    private val restart = Channel<Unit>(Channel.CONFLATED)

    private val settingsStore = DeviceSettingsStore.get(app)

    val packageRefresher = PackageRefresher(
        app,
        tokenStorage,
        appliedStorage,
    )

    // Serialises token refreshes so one refresh token is never rotated twice concurrently.
    private val refreshLock = Mutex()

    // Pipelines for the additional screens hosted on this device, keyed by screen id.
    private val extraScreens = HashMap<String, ExtraScreenPipeline>()

    /**
     * One pipeline per screen id: later calls return the same instance until retainExtraScreens
     * drops it.
     */
    fun extraScreen(screenId: String): ExtraScreenPipeline = synchronized(extraScreens) {
        val keep = extraScreens[screenId]
        if (keep != null) keep
        else ExtraScreenPipeline(app, tokenStorage, screenId).also { extraScreens[screenId] = it }
    }

    /** Drops the extra-screen pipelines (and their stored packages) for screen ids
     *  not in [keep]. */
    fun retainExtraScreens(keep: Set<String>) {
        synchronized(extraScreens) { extraScreens.keys.retainAll(keep) }
        // Runs outside the map lock, so a pipeline created in between for a dropped id can lose
        // its stored package.
        AppliedPackageStorage.retainExtras(app, keep)
    }

    /** The screen id of the stored session, if any. */
    fun sessionScreenId(): String? = tokenStorage.load()?.screenId

    /**
     * Returns a plan for the currently applied package when it is playable offline and its
     * `package_hash` differs from [plan]; otherwise returns [plan] unchanged.
     */
    fun freshPlan(plan: PlaybackPlan): PlaybackPlan {
        // Returns plan unchanged when nothing applied is playable offline, even if plan itself is
        // older.
        val applied = appliedStorage.load()?.takeIf(OfflineCachePolicy::isPlayableOffline) ?: return plan
        if (applied.packageHash == plan.packageHash) return plan
        // The TTL of the given plan is kept, because the applied package has no session of its
        // own.
        return applied.toPlan(plan.accessTokenTtlSeconds)
    }

    val state: RuntimeState get() = stateHolder.value

    /**
     * An empty string means no session. Callers get no null.
     */
    fun tokenProvider(): String = tokenStorage.load()?.accessToken ?: ""

    /**
     * On-demand refresh using the same refresh-token rotation as the main loop.
     */
    suspend fun refreshNow(): AuthResult {
        // Snapshot before waiting on the lock.
        val attemptedAccessToken = tokenStorage.load()?.accessToken
        return refreshLock.withLock {
            // With no stored session there is nothing to rotate, so the caller is told to stop
            // rather than retry.
            val current = tokenStorage.load() ?: return@withLock AuthResult.TERMINAL
            // Another caller rotated the session while we waited: use the new token
            // instead of rotating again.
            if (current.accessToken != attemptedAccessToken) return@withLock AuthResult.OK
            when (RuntimePipeline.refresh(tokenStorage, current)) {
                is RuntimePipeline.RefreshOutcome.Success -> AuthResult.OK
                RuntimePipeline.RefreshOutcome.Unauthorized -> AuthResult.TERMINAL
                is RuntimePipeline.RefreshOutcome.Error -> AuthResult.TRANSIENT
            }
        }
    }

    /** Package poll interval in seconds, based on the announced cadence if known. */
    fun packagePollIntervalSeconds(): Int =
        PackageRefreshPolicy.pollIntervalSeconds(announcedPollSeconds)

    /** Server-driven cadence (seconds) from the announce response; null = unknown. */
    private var announcedPollSeconds: Int? = null

    /** The API terminally rejected the token: wipe the session so the next run
     *  pairs again instead of replaying a dead token. */
    fun onTerminalAuthFailure() {
        tokenStorage.clear()
        setState(RuntimeState.DeviceRevoked)
        // On a conflated channel trySend does not fail for lack of room. Several signals sent
        // before the loop receives collapse into one restart.
        restart.trySend(Unit)
    }

    /** The main lifecycle loop. Suspends forever. */
    suspend fun run() {
        var next = runOnce()
        while (true) {
            next = when (next) {
                Next.ENTER_PLAYBACK -> {
                    // After playback starts, the loop waits with no timeout. Only a restart
                    // signal, sent by onTerminalAuthFailure, brings it back to runOnce.
                    restart.receive()
                    runOnce()
                }
                Next.RETRY_SOON -> {
                    // While no content is available, keep reporting the device as alive.
                    if (state == RuntimeState.FallbackNoContent) idleHeartbeat()
                    // Whichever comes first, RETRY_MS or a restart signal, ends the wait. A signal
                    // ends it early, and the conflated channel keeps one pending signal.
                    withTimeoutOrNull(RETRY_MS) { restart.receive() }
                    runOnce()
                }
                Next.REPAIR -> runOnce()
            }
        }
    }

    private suspend fun runOnce(): Next {
        val stored = tokenStorage.load()
        if (stored == null) {
            return doPairing().let { prepareAndPlay(it) }
        }
        // Refresh first, serialised with refreshNow.
        val refresh = refreshLock.withLock {
            // Re-read inside the lock: a refreshNow that ran while this call waited has already
            // rotated the token, and refreshing with the stale snapshot would reuse a refresh
            // token that was already spent. The fallback to stored covers a session cleared
            // meanwhile.
            RuntimePipeline.refresh(tokenStorage, tokenStorage.load() ?: stored)
        }
        when (refresh) {
            RuntimePipeline.RefreshOutcome.Unauthorized -> return repair()
            is RuntimePipeline.RefreshOutcome.Success -> {
                validApplied()?.let {
                    setState(RuntimeState.Playing(it.toPlan(refresh.session.expiresIn)))
                    return Next.ENTER_PLAYBACK
                }
                return prepareAndPlay(refresh.session)
            }
            is RuntimePipeline.RefreshOutcome.Error -> {
                validApplied()?.let {
                    // The refresh failed, so the TTL comes from the session loaded before the
                    // refresh, not from a new one.
                    setState(RuntimeState.OfflinePlaying(it.toPlan(stored.expiresIn)))
                    return Next.ENTER_PLAYBACK
                }
                setState(RuntimeState.FallbackNoContent)
                return Next.RETRY_SOON
            }
        }
    }

    private suspend fun doPairing(): StoredSession {
        setState(RuntimeState.PairingRequired)
        while (true) {
            // A failed announce keeps showing PairingRequired and retries every RETRY_MS (15 s).
            val ann = RuntimePipeline.announce(osVersion(), DeviceHealth.displaySize(app))
            if (ann !is RuntimePipeline.AnnounceOutcome.Success) {
                setState(RuntimeState.PairingRequired)
                delay(RETRY_MS); continue
            }
            // Only pairing sets this, so a run that resumes a stored session keeps null, and plans
            // use the policy's default cadence.
            announcedPollSeconds = ann.pollIntervalSeconds
            setState(RuntimeState.WaitingActivation(ann.pairingCode, ann.registrationId))
            // Clamped to at least one second so a zero or negative announced interval cannot poll
            // in a tight loop. For example, 5 gives 5000 ms and 0 gives 1000 ms.
            val pollMs = (ann.pollIntervalSeconds.coerceAtLeast(1)) * 1000L
            while (true) {
                when (val poll = RuntimePipeline.activateOnce(ann.registrationId, ann.pairingCode)) {
                    is RuntimePipeline.ActivateOutcome.Activated -> {
                        tokenStorage.save(poll.session)
                        return poll.session
                    }
                    // This only leaves the polling loop. The outer loop waits RETRY_MS and then
                    // announces again for a new code.
                    RuntimePipeline.ActivateOutcome.SessionDead -> break
                    RuntimePipeline.ActivateOutcome.Pending,
                    is RuntimePipeline.ActivateOutcome.Error -> delay(pollMs)
                }
            }
            // Dead session code — re-announce for a fresh code.
            delay(RETRY_MS)
        }
    }

    private suspend fun prepareAndPlay(session: StoredSession): Next {
        setState(RuntimeState.PreparingConfig)
        // Only send the settings ETag while the config it belongs to is cached.
        val etag = settingsStore.etag?.takeIf { settingsStore.config.value != null }
        when (val cfg = RuntimePipeline.fetchConfig(session.accessToken, etag)) {
            is RuntimePipeline.ConfigOutcome.Ok -> {
                settingsStore.update(cfg.config, cfg.etag)
                OwnerLogoStore.sync(app, cfg.config, session.accessToken)
            }
            RuntimePipeline.ConfigOutcome.NotModified -> {
                // With nothing cached there is no config to sync the logo from, so the sync is
                // skipped.
                settingsStore.config.value?.let { OwnerLogoStore.sync(app, it, session.accessToken) }
            }
            RuntimePipeline.ConfigOutcome.Unauthorized,
            RuntimePipeline.ConfigOutcome.Revoked -> return repair()
            is RuntimePipeline.ConfigOutcome.Error -> return cacheOrFallback(session)
        }

        setState(RuntimeState.FetchingPackage)
        when (val pkg = RuntimePipeline.fetchPackage(session.accessToken, packageRefresher.etag)) {
            is RuntimePipeline.PackageOutcome.Ok -> {
                val next = downloadApplyPlay(session, pkg.pkg)
                // Only persist the ETag if the body actually became the active package;
                // otherwise the next poll must re-download instead of 304-ing forever.
                if (state is RuntimeState.Playing &&
                    (state as RuntimeState.Playing).plan.packageHash == pkg.pkg.packageHash)
                    packageRefresher.etag = pkg.etag
                return next
            }
            // Package unchanged or absent: ack delivery of the cached package and play it.
            RuntimePipeline.PackageOutcome.NotModified,
            RuntimePipeline.PackageOutcome.NoPackage -> {
                val applied = validApplied()
                if (applied != null) DeliveryAcker.get(app).ensure(tokenStorage, applied.deliveryBatchId)
                if (applied != null) {
                    setState(RuntimeState.Playing(applied.toPlan(session.expiresIn)))
                    return Next.ENTER_PLAYBACK
                }
                // NoPackage with no playable cache ends the same way as a failed fetch: fallback,
                // then a retry.
                setState(RuntimeState.FallbackNoContent); return Next.RETRY_SOON
            }
            RuntimePipeline.PackageOutcome.Unauthorized,
            RuntimePipeline.PackageOutcome.Revoked -> return repair()
            RuntimePipeline.PackageOutcome.ScopeMissing,
            RuntimePipeline.PackageOutcome.Unavailable,
            is RuntimePipeline.PackageOutcome.Error -> return cacheOrFallback(session)
        }
    }

    private suspend fun downloadApplyPlay(session: StoredSession, pkg: CurrentPackageResponse): Next =
        // Serialise the whole resolve/download/apply chain on the shared asset lock.
        AssetLock.mutex.withLock { downloadApplyPlayLocked(session, pkg) }

    private suspend fun downloadApplyPlayLocked(session: StoredSession, pkg: CurrentPackageResponse): Next {
        setState(RuntimeState.ResolvingAssets)
        val required = PlaybackListBuilder.requiredVersionIds(pkg)
        val urls = when (val r = RuntimePipeline.resolveAssets(pkg.media.assetsAccessUrl, session.accessToken, required)) {
            is RuntimePipeline.ResolveOutcome.Ok -> r.urls
            RuntimePipeline.ResolveOutcome.Unauthorized,
            RuntimePipeline.ResolveOutcome.Revoked -> return repair()
            RuntimePipeline.ResolveOutcome.ScopeMissing,
            RuntimePipeline.ResolveOutcome.Unavailable,
            is RuntimePipeline.ResolveOutcome.Error -> return cacheOrFallback(session)
        }

        setState(RuntimeState.DownloadingAssets)
        val assets = when (val d = RuntimePipeline.download(app, urls)) {
            is DownloadResult.Success -> d.assets
            is DownloadResult.Failure -> return cacheOrFallback(session)
        }

        setState(RuntimeState.ApplyingPackage)
        // Any outcome other than Applied falls back to the cache, keeping the package that was
        // active before.
        return when (val applied = RuntimePipeline.applyPackage(appliedStorage, pkg, assets, session.screenId)) {
            is RuntimePipeline.ApplyOutcome.Applied -> {
                // The delivery is acked before Playing is set, so the ack is issued for every
                // package that gets applied.
                DeliveryAcker.get(app).ensure(tokenStorage, applied.applied.deliveryBatchId)
                setState(RuntimeState.Playing(applied.applied.toPlan(session.expiresIn)))
                Next.ENTER_PLAYBACK
            }
            else -> cacheOrFallback(session)
        }
    }

    private fun cacheOrFallback(session: StoredSession): Next {
        validApplied()?.let {
            setState(RuntimeState.OfflinePlaying(it.toPlan(session.expiresIn)))
            return Next.ENTER_PLAYBACK
        }
        setState(RuntimeState.FallbackNoContent); return Next.RETRY_SOON
    }

    private suspend fun repair(): Next {
        tokenStorage.clear()  // terminal auth failure → new pairing code
        setState(RuntimeState.DeviceRevoked)
        // Keeps DeviceRevoked visible for a short notice before pairing replaces it.
        delay(REVOKED_NOTICE_MS)
        // repair has already cleared the session, so the next runOnce finds none and goes straight
        // to pairing.
        return Next.REPAIR
    }

    /** The applied package if it can be played offline, else the previous applied
     *  package if that one can. */
    private fun validApplied(): AppliedPackage? {
        // The current package wins. The previous one is used only when the current one fails the
        // offline policy.
        appliedStorage.load()?.takeIf(OfflineCachePolicy::isPlayableOffline)?.let { return it }
        return appliedStorage.loadPrevious()?.takeIf(OfflineCachePolicy::isPlayableOffline)
    }

    /**
     * The poll interval is read when the plan is built, so a plan keeps the cadence known at that
     * moment.
     */
    private fun AppliedPackage.toPlan(ttlSeconds: Int): PlaybackPlan =
        PlaybackPlan(
            PlaybackListBuilder.fromApplied(this),
            publicationId, screenId, ttlSeconds,
            versionNo, packageHash, effectiveToMs,
            PackageRefreshPolicy.pollIntervalSeconds(announcedPollSeconds),
        )

    /** Sends a best-effort "idle" heartbeat with the stored session token; skipped
     *  if there is no session yet. */
    private suspend fun idleHeartbeat() {
        val session = tokenStorage.load() ?: return
        val sample = deviceHealth.sample()
        // Diagnostics touch the file system, so gather them on the IO dispatcher.
        val diagnostics = try {
            withContext(Dispatchers.IO) {
                val assets = appliedStorage.load()?.assets?.map { it.localPath }
                deviceHealth.diagnostics(assets)
            }
        } catch (e: Exception) { null }
        // SimpleDateFormat is not thread-safe, so a new one is built on each call. XXX prints "Z"
        // for the UTC zone.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
        try {
            ApiClient.deviceApi.sendHeartbeat(
                "Bearer " + session.accessToken,
                HeartbeatRequest(
                    "online", "idle",
                    format.format(Date(ServerClock.now())),
                    null,
                    sample.cpuPct, sample.memPct, sample.diskPct,
                    BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE,
                    diagnostics,
                ),
            )
        } catch (e: Exception) {
            // Best-effort: a failed heartbeat is ignored.
        }
    }

    private val deviceHealth = DeviceHealth(app)

    /**
     * Falls back to "unknown" if the platform reports no release string.
     */
    private fun osVersion(): String = Build.VERSION.RELEASE ?: "unknown"

    private companion object {
        const val RETRY_MS = 15_000L
        const val REVOKED_NOTICE_MS = 1_500L
    }

    private enum class Next { ENTER_PLAYBACK, RETRY_SOON, REPAIR }
}
