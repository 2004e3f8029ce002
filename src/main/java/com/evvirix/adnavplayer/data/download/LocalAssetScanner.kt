package com.evvirix.adnavplayer.data.download

import android.content.Context
import java.io.File

/** Scans `filesDir/adnav_assets/` for previously downloaded files. */
object LocalAssetScanner {

    private const val ASSETS_DIR = "adnav_assets"

    /**
     * Returns one [DownloadedAsset] per `versionId` found in the assets directory,
     * preferring the most recently modified file when several files share a `versionId`.
     * The result is sorted by file name (deterministic across runs).
     */
    fun scan(context: Context): List<DownloadedAsset> {
        // A missing or non-directory assets path yields an empty list rather than an error.
        val dir = File(context.filesDir, ASSETS_DIR)
        if (!dir.exists() || !dir.isDirectory) return emptyList()
        // listFiles returns null on an I/O error, which is also treated as no assets. Files whose
        // name gives no versionId are skipped.
        val files = dir.listFiles {
            it.isFile && AssetFileNames.versionIdOf(it.name) != null
        } ?: return emptyList()

        return files
            .groupBy { AssetFileNames.versionIdOf(it.name)!! }
            .map { (versionId, group) ->
                val best = group.maxBy { it.lastModified() }
                DownloadedAsset(
                    versionId,
                    best.absolutePath,
                    best.length(),
                    true,
                    null,
                )
            }
            .sortedBy { File(it.localPath).name }
    }
}
