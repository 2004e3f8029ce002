/*
 * Checks buildPlaybackItems with no package: the .mp4 assets become items in their input order
 * with their sizes, and the upper-case .PNG asset is left out.
 */
package com.evvirix.adnavplayer.ui

import com.evvirix.adnavplayer.data.download.DownloadedAsset
import org.junit.Assert.assertEquals
import org.junit.Test

/** The manual flow's play list when no package describes the files (Resume Local Playback). */
class PairingPlaybackItemsTest {
    @Test
    fun withoutAPackageVideosPlayInTheirOrderAndImagesAreLeftOut() {
        val assets = listOf(
            DownloadedAsset("cv-b", "/a/cv-b.mp4", 10, true),
            DownloadedAsset("cv-logo", "/a/cv-logo.PNG", 5, true),
            DownloadedAsset("cv-a", "/a/cv-a.mp4", 20, true),
        )
        val items = buildPlaybackItems(assets, null)
        // cv-b stays before cv-a: the input order is kept, not an order by id.
        assertEquals(listOf("cv-b", "cv-a"), items.map { it.contentVersionId })
        assertEquals(listOf(10L, 20L), items.map { it.sizeBytes })
    }
}
