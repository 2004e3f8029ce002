package com.evvirix.adnavplayer.playback

import com.evvirix.adnavplayer.data.CurrentPackageResponse
import com.evvirix.adnavplayer.data.PlaylistItemDto
import com.evvirix.adnavplayer.data.appliedpackage.AppliedItem
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackage
import com.evvirix.adnavplayer.data.download.DownloadedAsset

/**
 * Turns a package's playlist into what the device needs: the content versions to download, the
 * schedule items to store ([AppliedItem]) and the engine's play list ([PlaybackItem]).
 * Items are always taken in ascending `position`.
 */
object PlaybackListBuilder {

    private fun ordered(pkg: CurrentPackageResponse): List<PlaylistItemDto> = pkg.items.sortedBy { it.position }

    /**
     * Every content version the package needs on disk, each once, in play order: an item's own
     * version, then its variants', then its layout's images.
     */
    fun requiredVersionIds(pkg: CurrentPackageResponse): List<String> =
        ordered(pkg).flatMap { item ->
            listOf(item.contentVersionId) +
                CreativeVariants.versionIds(item.variants) +
                ContentLayout.imageVersionIds(item.layout)
        }.distinct()

    /** The required versions not in [available], in [requiredVersionIds] order. */
    fun missingVersionIds(pkg: CurrentPackageResponse, available: Set<String>): List<String> =
        requiredVersionIds(pkg).filterNot { it in available }

    /** Content versions used as layout images. */
    fun imageVersionIds(pkg: CurrentPackageResponse): List<String> =
        ordered(pkg).flatMap { ContentLayout.imageVersionIds(it.layout) }.distinct()

    /** The schedule section stored with the applied package. */
    fun toAppliedItems(pkg: CurrentPackageResponse): List<AppliedItem> =
        ordered(pkg).map { item ->
            AppliedItem(
                playlistItemId = item.playlistItemId,
                bookingId = item.bookingId,
                contentVersionId = item.contentVersionId,
                position = item.position,
                durationMs = item.durationMs,
                widget = WidgetOverlayModel.toApplied(item.widget),
                startOffsetMs = item.startOffsetMs,
                itemType = item.itemType,
                mustPlay = item.mustPlay,
                fallbackEligible = item.fallbackEligible,
                layout = item.layout?.takeIf { it.isJsonObject },
                variants = item.variants?.takeIf { it.isJsonArray },
                clientName = item.clientName.primitiveString(),
                orderNo = item.orderNo.primitiveString()?.trim()?.toIntOrNull(),
            )
        }

    /**
     * The play list of a stored package. A package stored without a schedule section plays its
     * assets by playlist index (assets no item refers to are left out).
     */
    fun fromApplied(applied: AppliedPackage): List<PlaybackItem> {
        val items = applied.items ?: return applied.assets
            .filter { it.playlistIndex >= 0 }
            .sortedBy { it.playlistIndex }
            .map {
                PlaybackItem(
                    it.contentVersionId, it.localPath, it.sizeBytes, it.playlistItemId, it.bookingId,
                    it.playlistIndex, it.durationMs, WidgetOverlayModel.fromApplied(it.widget),
                )
            }
        return build(items, applied.assets.associate { it.contentVersionId to (it.localPath to it.sizeBytes) })
    }

    /** The play list of a fetched package with its downloaded files keyed by content version id. */
    fun fromManifest(pkg: CurrentPackageResponse, assets: Map<String, DownloadedAsset>): List<PlaybackItem> =
        build(toAppliedItems(pkg), assets.filterValues { it.success }.mapValues { (_, a) -> a.localPath to a.sizeBytes })

    /** Items whose own version has no file are left out. */
    private fun build(items: List<AppliedItem>, files: Map<String, Pair<String, Long>>): List<PlaybackItem> {
        val paths = files.mapValues { it.value.first }
        return items.sortedBy { it.position }.mapNotNull { item ->
            val (path, size) = files[item.contentVersionId] ?: return@mapNotNull null
            PlaybackItem(
                contentVersionId = item.contentVersionId,
                localPath = path,
                sizeBytes = size,
                playlistItemId = item.playlistItemId,
                bookingId = item.bookingId,
                playlistIndex = item.position,
                durationMs = item.durationMs,
                widget = WidgetOverlayModel.fromApplied(item.widget),
                kind = PlaybackItemKind.fromItemType(item.itemType),
                startOffsetMs = item.startOffsetMs?.toLong(),
                mustPlay = item.mustPlay ?: false,
                fallbackEligible = item.fallbackEligible ?: true,
                layout = item.layout?.takeIf { it.isJsonObject }?.let { spec ->
                    val images = ContentLayout.imageVersionIds(spec).toSet()
                    ContentLayout(spec, paths.filterKeys { it in images })
                },
                variants = CreativeVariants.parse(item.variants, paths),
                clientName = item.clientName,
                orderNo = item.orderNo,
            )
        }
    }
}
