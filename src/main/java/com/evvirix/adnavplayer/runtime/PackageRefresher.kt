package com.evvirix.adnavplayer.runtime

import android.content.Context
import android.util.Log
import com.evvirix.adnavplayer.data.CurrentPackageResponse
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackageStorage
import com.evvirix.adnavplayer.data.appliedpackage.hasSchedule
import com.evvirix.adnavplayer.data.download.DownloadResult
import com.evvirix.adnavplayer.data.download.DownloadedAsset
import com.evvirix.adnavplayer.data.download.LocalAssetScanner
import com.evvirix.adnavplayer.data.storage.StoredSession
import com.evvirix.adnavplayer.data.storage.TokenStorage
import com.evvirix.adnavplayer.playback.PlaybackListBuilder
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Фоновое обновление manifest: спрашивает `current-package` с `If-None-Match`; на новом
 * пакете докачивает недостающие файлы (дельта — [LocalAssetScanner]) и применяет manifest
 * через [RuntimePipeline.applyPackage]. При сбое возвращает результат, не применяя пакет.
 */
class PackageRefresher(
    context: Context,
    private val tokenStorage: TokenStorage,
    private val appliedStorage: AppliedPackageStorage,
    /**
     * Экран, чей пакет опрашивается; `null` — при применении берётся экран из сессии.
     */
    val screenId: String? = null,
) {
    private val app = context.applicationContext
    private val mutex = Mutex()

    /** `ETag` последней принятой версии — следующий `If-None-Match` для этого экрана. */
    @Volatile var etag: String? = null

    private val deliveryAcker = DeliveryAcker.get(app)

    /**
     * Опрашивает пакет и, при наличии обновления, применяет его. Повторные вызовы
     * сериализованы.
     */
    suspend fun refresh(): PackageRefreshResult = mutex.withLock {
        // Сессии нет — устройство не привязано, ничего не опрашиваем.
        val session = tokenStorage.load() ?: return@withLock PackageRefreshResult.Unauthorized

        // Для снимка без расписания хеш текущего пакета не учитывается — пакет
        // запрашивается и разбирается заново.
        val stored = withContext(Dispatchers.IO) { appliedStorage.load() }
        // A stored snapshot without a schedule forces a full fetch: it sends no If-None-Match and
        // compares against no hash, so the package is parsed again even if its hash matches.
        val noSchedule = stored != null && !stored.hasSchedule()
        val condition = PackageRefreshPolicy.ifNoneMatch(
            lastEtag = etag,
            appliedHash = stored?.packageHash,
            appliedHasSchedule = !noSchedule,
        )
        val outcome = RuntimePipeline.fetchPackage(session.accessToken, condition, screenId)
        // Must match the appliedHasSchedule choice above. Otherwise Decide could report Unchanged for
        // a snapshot that needs re-applying.
        val currentHash = if (noSchedule) null else stored?.packageHash
        val result = when (val decision = PackageRefreshPolicy.decide(outcome, currentHash)) {
            is PackageRefreshPolicy.Decision.Apply -> applyNew(decision.pkg, session)
            PackageRefreshPolicy.Decision.Unchanged -> PackageRefreshResult.Unchanged
            PackageRefreshPolicy.Decision.NoPackage -> PackageRefreshResult.NoPackage
            is PackageRefreshPolicy.Decision.KeepCurrent -> PackageRefreshResult.Failed(decision.reason)
            PackageRefreshPolicy.Decision.Unauthorized -> PackageRefreshResult.Unauthorized
            PackageRefreshPolicy.Decision.ScopeMissing -> PackageRefreshResult.ScopeMissing
            PackageRefreshPolicy.Decision.Revoked -> PackageRefreshResult.Revoked
        }
        // ETag меняется только на ответ с пакетом: применённый или неизменный пакет
        // фиксирует свой ETag, иначе кэш сбрасывается. Без такого ответа кэш не трогаем.
        if (outcome is RuntimePipeline.PackageOutcome.Ok) {
            // Only an Ok outcome touches the cache. Applied or Unchanged keeps the server ETag, or
            // one derived from the hash if the server sent none. Any other result clears it, so
            // the next request is unconditional.
            etag = when (result) {
                is PackageRefreshResult.Applied, PackageRefreshResult.Unchanged ->
                    outcome.etag ?: PackageRefreshPolicy.etagFor(outcome.pkg.packageHash)
                else -> null
            }
        }
        // Подтверждение доставки: применённый или неизменный пакет, пустой manifest —
        // с причиной, иначе — батч текущего снимка.
        when {
            // Branches are checked in order and the first match wins, so a package with no items
            // is acknowledged with a reason only when it was neither applied nor unchanged.
            result is PackageRefreshResult.Applied ->
                deliveryAcker.ensure(tokenStorage, result.applied.deliveryBatchId)
            outcome is RuntimePipeline.PackageOutcome.Ok &&
                result == PackageRefreshResult.Unchanged ->
                deliveryAcker.ensure(tokenStorage, outcome.pkg.deliveryBatchId)
            outcome is RuntimePipeline.PackageOutcome.Ok && outcome.pkg.items.isEmpty() ->
                deliveryAcker.ensure(tokenStorage, outcome.pkg.deliveryBatchId,
                    "config_integrity: manifest has no items")
            // Errors and unauthorized outcomes re-acknowledge the stored batch. A snapshot with no
            // batch id acknowledges nothing.
            stored != null -> stored.deliveryBatchId?.let { batchId ->
                deliveryAcker.ensure(tokenStorage, batchId)
            }
        }
        result
    }

    /**
     * Runs while this refresher's mutex is held, so the lock order is refresher mutex, then
     * AssetLock.mutex. The asset lock covers the scan, the download and the apply.
     */
    private suspend fun applyNew(
        pkg: CurrentPackageResponse,
        session: StoredSession,
    ): PackageRefreshResult = AssetLock.mutex.withLock { applyNewLocked(pkg, session) }

    private suspend fun applyNewLocked(
        pkg: CurrentPackageResponse,
        session: StoredSession,
    ): PackageRefreshResult {
        // Файлы на диске с ненулевой длиной; пустые считаются недокачанными.
        val onDisk: Map<String, DownloadedAsset> = withContext(Dispatchers.IO) {
            // Zero-length files are dropped so they count as missing and are downloaded again. For
            // duplicate version ids, associateBy keeps the last entry.
            LocalAssetScanner.scan(app)
                .filter { File(it.localPath).length() > 0L }
                .associateBy { it.contentVersionId }
        }
        val missing = PlaybackListBuilder.missingVersionIds(pkg, onDisk.keys)
        // Суффикс экрана отличает строки разных экранов в логе.
        val sid = screenId?.let { "[screen ${it.takeLast(8)}] " }.orEmpty()
        Log.i(TAG, "${sid}package v${pkg.versionNo} hash=${PackageRefreshPolicy.shortHash(pkg.packageHash)}: " +
            "${pkg.items.size} items, ${PlaybackListBuilder.imageVersionIds(pkg).size} images, " +
            "${PlaybackListBuilder.requiredVersionIds(pkg).count { it in onDisk }} on disk, " +
            "${missing.size} to download")

        val newFiles = if (missing.isEmpty()) {
            emptyList()
        } else {
            // Every non-Ok outcome returns before any download or apply, so the stored snapshot
            // stays as it was.
            val urls = when (val r = RuntimePipeline.resolveAssets(
                pkg.media.assetsAccessUrl, session.accessToken, missing)
            ) {
                is RuntimePipeline.ResolveOutcome.Ok -> r.urls
                RuntimePipeline.ResolveOutcome.Unauthorized -> return PackageRefreshResult.Unauthorized
                RuntimePipeline.ResolveOutcome.ScopeMissing -> return PackageRefreshResult.ScopeMissing
                RuntimePipeline.ResolveOutcome.Revoked -> return PackageRefreshResult.Revoked
                RuntimePipeline.ResolveOutcome.Unavailable ->
                    return PackageRefreshResult.Failed("media unavailable (503)")
                is RuntimePipeline.ResolveOutcome.Error -> return PackageRefreshResult.Failed(r.message)
            }
            // Если хотя бы один файл не получил адреса — неполный набор не применяется.
            val unresolved = missing.filterNot { it in urls }
            // One unresolved id fails the whole refresh, for example 3 missing with 2 URLs.
            if (unresolved.isNotEmpty()) {
                return PackageRefreshResult.Failed(
                    "assets not resolvable: ${unresolved.joinToString(", ") { it.takeLast(8) }}",
                )
            }
            when (val d = RuntimePipeline.download(app, urls)) {
                is DownloadResult.Success -> d.assets
                is DownloadResult.Failure -> return PackageRefreshResult.Failed(d.message)
            }
        }

        // Только файлы, которые нужны пакету, в его порядке.
        val available = onDisk + newFiles.associateBy { it.contentVersionId }
        // On the map plus, entries from newFiles replace disk entries with the same id. Required
        // ids absent from both are dropped.
        val assets = PlaybackListBuilder.requiredVersionIds(pkg).mapNotNull { available[it] }

        return withContext(Dispatchers.IO) {
            // An explicit screenId takes precedence over the session's screen.
            when (val a = RuntimePipeline.applyPackage(
                appliedStorage, pkg, assets, screenId ?: session.screenId)
            ) {
                is RuntimePipeline.ApplyOutcome.Applied -> PackageRefreshResult.Applied(a.applied)
                is RuntimePipeline.ApplyOutcome.Invalid -> PackageRefreshResult.Failed(a.message)
            }
        }
    }

    private companion object {
        const val TAG = "PackageRefresher"
    }
}
