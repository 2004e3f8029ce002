package com.evvirix.adnavplayer.data.download

import android.util.Log
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackage
import java.io.File

/**
 * Cleans up the asset directory.
 *
 * Rules:
 *  - Files for versions in the keep set (versions from the current and previous package)
 *    are kept; files of other known versions are deleted.
 *  - Files whose version cannot be determined are kept.
 *  - Temporary .part files older than [STALE_PART_MS] are deleted.
 */
object AssetCleanup {

    /**
     * Pure filtering: which files to delete.
     */
    fun namesToDelete(
        entries: List<Entry>,
        keepVersionIds: Set<String>,
        nowMs: Long,
    ): List<String> = entries.filter { e ->
        if (e.name.endsWith(".part")) {
            // Strictly greater: a .part file exactly 60 minutes old (3,600,000 ms) is kept. Its
            // version is never checked.
            nowMs - e.lastModifiedMs > STALE_PART_MS
        } else {
            // Files whose name yields no version id are always kept.
            val version = AssetFileNames.versionIdOf(e.name) ?: return@filter false
            version !in keepVersionIds
        }
    }.map { it.name }

    data class Entry(val name: String, val lastModifiedMs: Long)

    fun keepVersionIds(current: AppliedPackage?, previous: AppliedPackage?): Set<String> =
        listOfNotNull(current, previous)
            .flatMap { pkg -> pkg.assets.map { it.contentVersionId } }
            .toSet()

    /** Non-deterministic: reads the filesystem and wall clock. */
    fun prune(
        dir: File,
        keepVersionIds: Set<String>,
        nowMs: Long = System.currentTimeMillis(),
        log: (String) -> Unit = { Log.i(TAG, it) },
    ): Pair<Int, Long> {
        // An empty keep set would otherwise mark every versioned file for deletion.
        if (keepVersionIds.isEmpty()) return 0 to 0L // nothing applied/referenced, delete nothing
        return try {
            val files = dir.listFiles { f -> f.isFile }.orEmpty()
            val byName = files.associateBy { it.name }
            val entries = files.map { Entry(it.name, it.lastModified()) }
            var deleted = 0
            var bytes = 0L
            namesToDelete(entries, keepVersionIds, nowMs).forEach { name ->
                val f = byName[name] ?: return@forEach
                // Size is read before deleting, since a removed file reports length 0.
                val len = f.length()
                if (f.delete()) {
                    deleted++
                    bytes += len
                } else {
                    log("cannot delete $name")
                }
            }
            // Integer division: 1,572,864 bytes logs as 1 MB.
            if (deleted > 0) log("pruned $deleted files, ${bytes / 1_048_576} MB")
            deleted to bytes
        } catch (e: Exception) {
            // Any exception reports 0 deleted, even if some files were already removed.
            log("asset cleanup failed: ${e.message}")
            0 to 0L
        }
    }

    /** A .part file untouched for this long is treated as stale. */
    const val STALE_PART_MS = 60 * 60_000L
    private const val TAG = "AssetCleanup"
}
