/*
 * Checks PlaybackListBuilder on a package whose items arrive out of position order. It checks the
 * content versions a package needs, which of them are missing and which are layout images. It then
 * round-trips an applied package through AppliedPackageJson and builds the playback list from it,
 * checking order, item kind, client fields, weather variants and layout image paths.
 */
package com.evvirix.adnavplayer.playback

import com.evvirix.adnavplayer.data.CurrentPackageResponse
import com.evvirix.adnavplayer.data.appliedpackage.AppliedAsset
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackage
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackageJson
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PlaybackListBuilderTest {

    // Items arrive out of order; v2 carries a variant and a layout with one image widget.
    private val pkg = Gson().fromJson(
        """
        {"publication_id":"pub","version_no":3,"package_hash":"h","media":{"assets_access_url":"http://x/a"},
         "items":[
          {"playlist_item_id":"i2","content_version_id":"v2","position":2,"item_type":"filler",
           "variants":[{"content_version_id":"v2rain","weather_tags":["Rain"]}],
           "layout":{"widgets":[{"kind":"image","content_version_id":"img1"},{"kind":"clock"}]},
           "client_name":"Shop","order_no":"17"},
          {"playlist_item_id":"i1","content_version_id":"v1","position":1,"duration_ms":5000},
          {"playlist_item_id":"i3","content_version_id":"v1","position":3}
         ]}
        """.trimIndent(),
        CurrentPackageResponse::class.java,
    )

    @Test
    fun requiredAndMissingVersionsFollowPositionOrder() {
        // In position order i1 gives v1, i2 gives v2 with its variant v2rain and layout image
        // img1, and i3's v1 is not listed again.
        assertEquals(listOf("v1", "v2", "v2rain", "img1"), PlaybackListBuilder.requiredVersionIds(pkg))
        // v1 and v2 are already present, so only the variant and the layout image remain, still in
        // order.
        assertEquals(listOf("v2rain", "img1"), PlaybackListBuilder.missingVersionIds(pkg, setOf("v1", "v2")))
        // Only layout image widgets count; the clock widget adds nothing.
        assertEquals(listOf("img1"), PlaybackListBuilder.imageVersionIds(pkg))
    }

    @Test
    fun storedPackagePlaysInPositionOrderWithVariantsAndLayout() {
        val items = PlaybackListBuilder.toAppliedItems(pkg)
        val assets = listOf("v1", "v2", "v2rain", "img1").map {
            // Each asset's path is /f/<id>.mp4, and the assertions below expect those paths in
            // variants and layout image paths.
            AppliedAsset(it, "/f/$it.mp4", 10, -1, null, null)
        }
        val applied = AppliedPackage("pub", 3, "h", 0L, null, assets, items)
        // The package is persisted as JSON; the raw layout/variants must survive the round trip.
        val list = PlaybackListBuilder.fromApplied(AppliedPackageJson.decode(AppliedPackageJson.encode(applied))!!)

        // Items are sorted by position, not by their order in the JSON.
        assertEquals(listOf("i1", "i2", "i3"), list.map { it.playlistItemId })
        val v2 = list[1]
        assertEquals(PlaybackItemKind.FILLER, v2.kind)
        assertEquals("Shop", v2.clientName)
        // order_no arrives as the string "17" and is expected as the number 17.
        assertEquals(17, v2.orderNo)
        // The tag "Rain" is lower-cased, and the variant's path comes from its asset.
        assertEquals(listOf(CreativeVariant("v2rain", "/f/v2rain.mp4", setOf("rain"))), v2.variants)
        assertEquals(mapOf("img1" to "/f/img1.mp4"), v2.layout!!.imagePaths)
        assertEquals(5000, list[0].durationMs)
        // i1 has no layout, so its layout is null rather than an empty one.
        assertNull(list[0].layout)
    }
}
