/*
 * Checks RuntimePipeline.applyPackage against a real AppliedPackageStorage under Robolectric. A
 * package with an empty asset file yields Invalid and stores nothing. A complete one yields
 * Applied and is stored with its screen id. Applying a second hash keeps the first as the previous
 * package. The three applies share one storage, so their order matters: the last assertion relies
 * on the second apply having stored h1.
 */
package com.evvirix.adnavplayer.runtime

import com.evvirix.adnavplayer.data.CurrentPackageResponse
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackageStorage
import com.evvirix.adnavplayer.data.download.DownloadedAsset
import com.google.gson.Gson
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RuntimePipelineApplyTest {

    /**
     * Builds the same two-item package from JSON through Gson each time; only package_hash varies,
     * so successive applies differ by hash alone.
     */
    private fun pkg(hash: String) = Gson().fromJson(
        """{"publication_id":"pub","version_no":1,"package_hash":"$hash","effective_to":"2026-01-01T00:00:00Z",
            "media":{"assets_access_url":"http://x/a"},
            "items":[{"playlist_item_id":"i1","content_version_id":"v1","position":0},
                     {"playlist_item_id":"i2","content_version_id":"v2","position":1}]}""",
        CurrentPackageResponse::class.java,
    )

    @Test
    fun appliesOnlyCompletePackagesAndKeepsThePreviousOne() {
        val ctx = RuntimeEnvironment.getApplication()
        val storage = AppliedPackageStorage(ctx)
        val dir = File(ctx.filesDir, "adnav_assets").apply { mkdirs() }
        // Writes id.mp4 in the app's adnav_assets folder with the given number of zero bytes and
        // wraps it as a DownloadedAsset with its real path and length; a later call with the same
        // id overwrites the file, so v2 goes from 0 to 4 bytes.
        fun file(id: String, bytes: Int) =
            File(dir, "$id.mp4").apply { writeBytes(ByteArray(bytes)) }
                .let { DownloadedAsset(id, it.absolutePath, it.length(), true) }

        // v2's file is empty: the package is incomplete and nothing is stored.
        val incomplete = RuntimePipeline.applyPackage(storage, pkg("h1"), listOf(file("v1", 4), file("v2", 0)), null)
        assertTrue(incomplete is RuntimePipeline.ApplyOutcome.Invalid)
        assertNull(storage.load())

        val first = RuntimePipeline.applyPackage(storage, pkg("h1"), listOf(file("v1", 4), file("v2", 4)), "s1")
        val applied = (first as RuntimePipeline.ApplyOutcome.Applied).applied
        // The playlist indexes follow the items' positions 0 and 1 in the package JSON.
        assertEquals(listOf(0, 1), applied.assets.map { it.playlistIndex })
        // The epoch milliseconds of the effective_to string in pkg's JSON.
        assertEquals(1_767_225_600_000L, applied.effectiveToMs)
        assertEquals("s1", storage.load()!!.screenId)

        RuntimePipeline.applyPackage(storage, pkg("h2"), listOf(file("v1", 4), file("v2", 4)), "s1")
        assertEquals("h2", storage.load()!!.packageHash)
        // Applying h2 over h1 moves h1 into the previous slot instead of dropping it.
        assertEquals("h1", storage.loadPrevious()!!.packageHash)
    }
}
