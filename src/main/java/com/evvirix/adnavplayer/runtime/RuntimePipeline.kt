/*
 * Wraps each device-protocol HTTP call in a try/catch and turns its status code into a sealed
 * outcome, so callers branch on types and never see an exception from those calls. Callers are
 * expected to chain them. First, announce yields a registration id and a pairing code. Those are
 * polled through activateOnce until it returns a StoredSession. That session's access token feeds
 * fetchConfig, fetchPackage and resolveAssets. The resolved URLs go to download, and applyPackage
 * checks the downloaded files against the manifest, persists the result and prunes old files.
 * Shared state is limited to ScreenStatusTracker.noSchedule and the storage objects callers pass
 * in.
 */
package com.evvirix.adnavplayer.runtime

import android.content.Context
import com.evvirix.adnavplayer.BuildConfig
import com.evvirix.adnavplayer.data.ActivateRequest
import com.evvirix.adnavplayer.data.AnnounceRequest
import com.evvirix.adnavplayer.data.ApiClient
import com.evvirix.adnavplayer.data.AssetUrlDto
import com.evvirix.adnavplayer.data.AssetsAccessRequest
import com.evvirix.adnavplayer.data.CurrentPackageResponse
import com.evvirix.adnavplayer.data.DeviceConfigResponse
import com.evvirix.adnavplayer.data.appliedpackage.AppliedAsset
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackage
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackageStorage
import com.evvirix.adnavplayer.data.download.AssetCleanup
import com.evvirix.adnavplayer.data.download.AssetDownloader
import com.evvirix.adnavplayer.data.download.DownloadResult
import com.evvirix.adnavplayer.data.download.DownloadedAsset
import com.evvirix.adnavplayer.data.storage.StoredSession
import com.evvirix.adnavplayer.data.storage.TokenStorage
import com.evvirix.adnavplayer.playback.IsoInstant
import com.evvirix.adnavplayer.playback.PlaybackListBuilder
import java.io.File

/**
 * The device protocol steps of the runtime pipeline, each returning an explicit outcome.
 */
object RuntimePipeline {

    // ---- announce / activation handshake ----
    sealed interface AnnounceOutcome {
        data class Success(
            val registrationId: String,
            val pairingCode: String,
            val pollIntervalSeconds: Int,
        ) : AnnounceOutcome
        data class Error(val message: String) : AnnounceOutcome
    }

    /**
     * With displaySize null, width and height go out as null. The player version comes from
     * BuildConfig. Any exception becomes Error carrying its message, or "Unknown error" when the
     * message is null.
     */
    suspend fun announce(osVersion: String, displaySize: Pair<Int, Int>? = null): AnnounceOutcome =
        try {
            val resp = ApiClient.deviceApi.announce(
                AnnounceRequest(
                    osVersion = osVersion,
                    playerVersion = BuildConfig.VERSION_NAME,
                    displayWidthPx = displaySize?.first,
                    displayHeightPx = displaySize?.second,
                ),
            )
            AnnounceOutcome.Success(resp.registrationId, resp.pairingCode, resp.pollIntervalSeconds)
        } catch (e: Exception) {
            AnnounceOutcome.Error(e.message ?: "Unknown error")
        }

    /**
     * The result of one activation poll. Pending tells the caller to poll again, and SessionDead
     * tells it the registration can no longer be activated.
     */
    sealed interface ActivateOutcome {
        data class Activated(val session: StoredSession) : ActivateOutcome
        data object Pending : ActivateOutcome
        data object SessionDead : ActivateOutcome
        data class Error(val message: String) : ActivateOutcome
    }

    /**
     * Makes a single attempt, with no retry loop here. The returned session takes registrationId
     * from the argument rather than from the response. Every other field comes from the 200 body.
     */
    suspend fun activateOnce(registrationId: String, pairingCode: String): ActivateOutcome =
        try {
            val resp = ApiClient.deviceApi.activate(
                ActivateRequest(registrationId = registrationId, pairingCode = pairingCode),
            )
            // A 200 with a null body is reported as Error, not Activated. A 204 means pairing has
            // not completed yet.
            when (resp.code()) {
                200 -> {
                    val body = resp.body()
                    if (body != null) {
                        ActivateOutcome.Activated(
                            StoredSession(
                                registrationId = registrationId,
                                accessToken = body.accessToken,
                                refreshToken = body.refreshToken,
                                expiresIn = body.expiresIn,
                                tenantId = body.tenantId,
                                screenId = body.screenId,
                                description = body.description,
                            ),
                        )
                    } else ActivateOutcome.Error("Empty activation response")
                }
                204 -> ActivateOutcome.Pending
                401 -> ActivateOutcome.SessionDead
                else -> ActivateOutcome.Error("Unexpected response: ${resp.code()}")
            }
        } catch (e: Exception) {
            ActivateOutcome.Error(e.message ?: "Unknown error")
        }

    sealed interface RefreshOutcome {
        data class Success(val session: StoredSession) : RefreshOutcome
        data object Unauthorized : RefreshOutcome
        data class Error(val message: String) : RefreshOutcome
    }

    /**
     * Sends the refresh token, not the access token, as the bearer credential. On success the new
     * session is persisted before it is returned.
     */
    suspend fun refresh(storage: TokenStorage, session: StoredSession): RefreshOutcome =
        try {
            val resp = ApiClient.deviceApi.refreshToken("Bearer ${session.refreshToken}")
            when (resp.code()) {
                200 -> {
                    val body = resp.body()
                    if (body != null) {
                        val access = body.accessToken
                        // Falls back in order: the server's new refresh token, then the one
                        // currently in storage, then the session's own. For example, if the server
                        // omits it, storage holds B and the session holds A, the saved session
                        // keeps B.
                        val refresh = body.refreshToken
                            ?: storage.load()?.refreshToken ?: session.refreshToken
                        // Only accessToken, refreshToken and expiresIn change. The tenant, screen
                        // and registration fields are carried over from the given session.
                        val updated = session.copy(
                            accessToken = access,
                            refreshToken = refresh,
                            expiresIn = body.expiresIn,
                        )
                        // Saving before returning means the stored copy and the returned Success
                        // hold the same tokens.
                        storage.save(updated)
                        RefreshOutcome.Success(updated)
                    } else RefreshOutcome.Error("Empty refresh response")
                }
                401 -> RefreshOutcome.Unauthorized
                else -> RefreshOutcome.Error("Unexpected response: ${resp.code()}")
            }
        } catch (e: Exception) {
            RefreshOutcome.Error(e.message ?: "Unknown error")
        }

    // ---- device config ----
    sealed interface ConfigOutcome {
        /**
         * etag is whatever the 200 response's ETag header held, and it may be null when the header
         * is absent.
         */
        data class Ok(val config: DeviceConfigResponse, val etag: String?) : ConfigOutcome
        data object NotModified : ConfigOutcome
        data object Unauthorized : ConfigOutcome
        /** Screen was revoked (404 on the device endpoints). */
        data object Revoked : ConfigOutcome
        data class Error(val message: String) : ConfigOutcome
    }

    /**
     * Passing the previous etag lets the server answer 304, which maps to NotModified without a
     * body. A null etag sends no validator value.
     */
    suspend fun fetchConfig(accessToken: String, etag: String?): ConfigOutcome =
        try {
            val resp = ApiClient.deviceApi.getConfig("Bearer $accessToken", etag)
            when (resp.code()) {
                200 -> {
                    val body = resp.body()
                    if (body != null) ConfigOutcome.Ok(body, resp.headers()["ETag"])
                    else ConfigOutcome.Error("Empty config response")
                }
                304 -> ConfigOutcome.NotModified
                401 -> ConfigOutcome.Unauthorized
                404 -> ConfigOutcome.Revoked
                else -> ConfigOutcome.Error("Unexpected response: ${resp.code()}")
            }
        } catch (e: Exception) {
            ConfigOutcome.Error(e.message ?: "Unknown error")
        }

    // ---- package + assets ----
    sealed interface PackageOutcome {
        /**
         * etag mirrors the 200 response's ETag header and can be null. Callers pass it back on the
         * next fetch to get NotModified.
         */
        data class Ok(val pkg: CurrentPackageResponse, val etag: String?) : PackageOutcome
        data object NotModified : PackageOutcome
        data object NoPackage : PackageOutcome
        data object Unauthorized : PackageOutcome
        /** Screen was revoked (404). */
        data object Revoked : PackageOutcome
        /** Auth still valid but this token lacks schedule/package scope (403). */
        data object ScopeMissing : PackageOutcome
        /**
         * Produced for a 503 response, which is kept apart from generic Error so callers can treat
         * it differently.
         */
        data object Unavailable : PackageOutcome
        data class Error(val message: String) : PackageOutcome
    }

    /**
     * Fetches the current package manifest.
     * @param screenId optional screen to fetch for; only a request without it updates
     * [ScreenStatusTracker]'s no-schedule state.
     */
    suspend fun fetchPackage(
        accessToken: String,
        etag: String?,
        screenId: String? = null,
    ): PackageOutcome =
        try {
            val resp = ApiClient.deviceApi.getCurrentPackage("Bearer $accessToken", etag, screenId)
            // Only a fetch without a screenId counts as the device's own schedule, so a per-screen
            // fetch never touches the shared no-schedule flag.
            val scheduleRelevant = screenId == null
            when (resp.code()) {
                200 -> {
                    val body = resp.body()
                    if (body != null) {
                        // 200 and 304 both prove a schedule exists and clear the flag. 204 sets
                        // it. 401, 403, 404, 503 and exceptions leave it unchanged.
                        if (scheduleRelevant) ScreenStatusTracker.noSchedule = false
                        PackageOutcome.Ok(body, resp.headers()["ETag"])
                    } else PackageOutcome.Error("Empty package response")
                }
                204 -> {
                    if (scheduleRelevant) ScreenStatusTracker.noSchedule = true
                    PackageOutcome.NoPackage
                }
                304 -> {
                    if (scheduleRelevant) ScreenStatusTracker.noSchedule = false
                    PackageOutcome.NotModified
                }
                // The order of these branches does not matter, since each matches one exact status
                // code.
                401 -> PackageOutcome.Unauthorized
                404 -> PackageOutcome.Revoked
                403 -> PackageOutcome.ScopeMissing
                503 -> PackageOutcome.Unavailable
                else -> PackageOutcome.Error("Unexpected response: ${resp.code()}")
            }
        } catch (e: Exception) {
            PackageOutcome.Error(e.message ?: "Unknown error")
        }

    sealed interface ResolveOutcome {
        data class Ok(val urls: Map<String, AssetUrlDto>) : ResolveOutcome
        data object Unauthorized : ResolveOutcome
        data object Revoked : ResolveOutcome
        data object ScopeMissing : ResolveOutcome
        data object Unavailable : ResolveOutcome
        data class Error(val message: String) : ResolveOutcome
    }

    /**
     * The URL is passed through ApiClient.mediaUrl before the call. The versionIds list is sent as
     * the request's contentVersionIds.
     */
    suspend fun resolveAssets(
        assetsAccessUrl: String,
        accessToken: String,
        versionIds: List<String>,
    ): ResolveOutcome =
        try {
            val resp = ApiClient.deviceApi.resolveAssets(
                url = ApiClient.mediaUrl(assetsAccessUrl),
                authorization = "Bearer $accessToken",
                request = AssetsAccessRequest(contentVersionIds = versionIds),
            )
            when (resp.code()) {
                200 -> {
                    val body = resp.body()
                    // On success, only the urls map inside body.data is kept. That map is what
                    // download expects.
                    if (body != null) ResolveOutcome.Ok(body.data.urls)
                    else ResolveOutcome.Error("Empty assets response")
                }
                401 -> ResolveOutcome.Unauthorized
                404 -> ResolveOutcome.Revoked
                403 -> ResolveOutcome.ScopeMissing
                503 -> ResolveOutcome.Unavailable
                else -> ResolveOutcome.Error("Unexpected response: ${resp.code()}")
            }
        } catch (e: Exception) {
            ResolveOutcome.Error(e.message ?: "Unknown error")
        }

    /**
     * Creates a fresh AssetDownloader for each call. Unlike the network steps above, nothing here
     * catches exceptions, so any thrown by downloadAll reach the caller.
     */
    suspend fun download(
        context: Context,
        urls: Map<String, AssetUrlDto>,
    ): DownloadResult = AssetDownloader().downloadAll(context, urls)

    // ---- apply ----
    sealed interface ApplyOutcome {
        data class Applied(val applied: AppliedPackage) : ApplyOutcome
        data class Invalid(val message: String) : ApplyOutcome
    }

    /**
     * Persists [pkg] as the new installed package only when every referenced asset downloaded;
     * an incomplete package is rejected as [ApplyOutcome.Invalid].
     * Old assets are pruned after the new package has been saved.
     */
    fun applyPackage(
        storage: AppliedPackageStorage,
        pkg: CurrentPackageResponse,
        downloaded: List<DownloadedAsset>,
        screenId: String?,
    ): ApplyOutcome {
        // An empty manifest is rejected before any file is inspected, so storage and the asset
        // directory are left untouched.
        if (pkg.items.isEmpty()) return ApplyOutcome.Invalid("manifest has no items")

        // Only keep usable files: a zero-byte asset is as good as missing.
        val usableByVersion = downloaded
            .filter {
                // An entry counts only if it reports success, has a non-empty path, and its file
                // exists with a length above zero. When two entries share a contentVersionId,
                // associateBy keeps the last one.
                it.success && it.localPath.isNotEmpty() &&
                    File(it.localPath).let { f -> f.exists() && f.length() > 0L }
            }
            .associateBy { it.contentVersionId }
        // Missing ids are computed against the usable set only, so a downloaded but empty file
        // still counts as missing.
        val missing = PlaybackListBuilder.missingVersionIds(pkg, usableByVersion.keys)
        if (missing.isNotEmpty()) {
            // The message shows just the last eight characters of each missing id. For example,
            // two missing ids yield "assets incomplete: xxxxxxxx, yyyyyyyy".
            return ApplyOutcome.Invalid("assets incomplete: ${missing.joinToString(", ") { it.takeLast(8) }}")
        }
        val items = PlaybackListBuilder.toAppliedItems(pkg)
        // Keeps the first item per version in the order toAppliedItems returns them. A version
        // used by several items therefore takes its index and item data from that first
        // occurrence.
        val itemsByVersion = items.groupBy { it.contentVersionId }.mapValues { (_, list) -> list.first() }

        // Builds one asset record per required version id. Its local path and size come from the
        // usable download for that id.
        val assets = PlaybackListBuilder.requiredVersionIds(pkg).map { versionId ->
            val d = usableByVersion.getValue(versionId)
            val firstItem = itemsByVersion[versionId]
            // A required version with no playlist item still gets an asset record, so its file is
            // kept. It has playlistIndex -1 and no item, booking, duration or widget data.
            if (firstItem == null) {
                AppliedAsset(
                    contentVersionId = versionId,
                    localPath = d.localPath,
                    sizeBytes = d.sizeBytes,
                    playlistIndex = -1,
                    playlistItemId = null,
                    bookingId = null,
                )
            } else {
                AppliedAsset(
                    contentVersionId = versionId,
                    localPath = d.localPath,
                    sizeBytes = d.sizeBytes,
                    playlistIndex = firstItem.position,
                    playlistItemId = firstItem.playlistItemId,
                    bookingId = firstItem.bookingId,
                    durationMs = firstItem.durationMs,
                    widget = firstItem.widget,
                )
            }
        }

        // appliedAtMs is the wall-clock time at apply. effectiveFrom and effectiveTo are converted
        // through IsoInstant.parseEpochMs.
        val applied = AppliedPackage(
            publicationId = pkg.publicationId,
            versionNo = pkg.versionNo,
            packageHash = pkg.packageHash,
            appliedAtMs = System.currentTimeMillis(),
            screenId = screenId,
            assets = assets,
            items = items,
            effectiveFromMs = IsoInstant.parseEpochMs(pkg.effectiveFrom),
            effectiveToMs = IsoInstant.parseEpochMs(pkg.effectiveTo),
            deliveryBatchId = pkg.deliveryBatchId,
        )

        // The prune directory is the parent folder of the first asset's file, so an empty assets
        // list skips pruning entirely. The keep set is the union of the current and previous
        // packages' ids and those of other screens.
        storage.save(applied)
        // Prune only after the new package is saved, keeping the assets of the current and
        // previous packages and of other screens.
        assets.firstOrNull()?.let { File(it.localPath).parentFile }?.let { assetDir ->
            AssetCleanup.prune(
                assetDir,
                AssetCleanup.keepVersionIds(applied, storage.loadPrevious()) +
                    storage.versionIdsOfOtherScreens(),
            )
        }
        // The returned package is the same object that was just saved.
        return ApplyOutcome.Applied(applied)
    }
}
