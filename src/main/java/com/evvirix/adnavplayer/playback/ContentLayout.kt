package com.evvirix.adnavplayer.playback

import com.google.gson.JsonElement

/**
 * The screen layout a playlist item plays in, as the package sends it ([spec], read by the layout
 * renderer), with the local files of its image widgets keyed by content version id.
 *
 * Image widgets are the `widgets` entries with `kind` "image"; their `content_version_id` is an
 * asset of the package like the items' own versions.
 */
data class ContentLayout(
    val spec: JsonElement,
    val imagePaths: Map<String, String> = emptyMap(),
) {
    companion object {
        /** Content versions of the layout's image widgets; empty for a missing or malformed layout. */
        fun imageVersionIds(spec: JsonElement?): List<String> {
            val widgets = spec?.takeIf { it.isJsonObject }?.asJsonObject?.get(LayoutWidget.WIDGETS)
                ?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
            return widgets.mapNotNull { w ->
                val o = w.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                if (o.string(LayoutWidget.KIND)?.trim()?.lowercase() != LayoutWidget.KIND_IMAGE) return@mapNotNull null
                o.string(LayoutWidget.CONTENT_VERSION_ID)
            }
        }
    }
}
