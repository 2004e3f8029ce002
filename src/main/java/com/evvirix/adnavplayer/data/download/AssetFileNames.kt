/*
 * Holds the naming rules shared by the downloader and by code that maps cached files back to
 * version ids or tells images from video.
 */
package com.evvirix.adnavplayer.data.download

import java.util.Locale

/**
 * Maps asset URLs and Content-Type headers to local cache file names.
 *
 * The format is resolved from the HTTP Content-Type first, then from the URL path extension,
 * falling back to video. Downloads are stored as `{versionId}.{ext}`.
 */
object AssetFileNames {
	const val EXT_VIDEO = "mp4"
	const val EXT_JPEG = "jpg"
	const val EXT_PNG = "png"
	const val EXT_WEBP = "webp"

	/**
	 * versionIdOf accepts only these extensions, and the downloader deletes the other ones for the
	 * same id.
	 */
	val KNOWN_EXTENSIONS: List<String> = listOf(EXT_VIDEO, EXT_JPEG, EXT_PNG, EXT_WEBP)

	private val IMAGE_EXTENSIONS = setOf(EXT_JPEG, EXT_PNG, EXT_WEBP)

	fun extensionFor(contentType: String?, url: String?): String =
		fromMime(contentType) ?: fromUrl(url) ?: EXT_VIDEO

	fun fromMime(contentType: String?): String? {
		// Parameters after ';' are dropped and case is folded, so "Image/PNG; charset=x" gives
		// "png". A blank header returns null, so the URL is tried next.
		val mime = contentType
			?.substringBefore(';')
			?.trim()
			?.lowercase(Locale.ROOT)
			?.takeIf { it.isNotEmpty() }
			?: return null
		return when (mime) {
			"image/jpeg", "image/jpg", "image/pjpeg" -> EXT_JPEG
			"image/png" -> EXT_PNG
			"image/webp" -> EXT_WEBP
			else -> if (mime.startsWith("video/")) EXT_VIDEO else null
		}
	}

	fun fromUrl(url: String?): String? {
		if (url == null) return null
		// The query and fragment are stripped first, so ".../clip.MOV?t=1" gives "mp4". A dot in a
		// folder name alone does not count.
		val path = url.substringBefore('#').substringBefore('?')
		val name = path.substringAfterLast('/')
		if ('.' !in name) return null
		return when (name.substringAfterLast('.').lowercase(Locale.ROOT)) {
			"png" -> EXT_PNG
			"webp" -> EXT_WEBP
			"jpg", "jpeg" -> EXT_JPEG
			"mp4", "m4v", "mov", "webm", "mkv" -> EXT_VIDEO
			else -> null
		}
	}

	fun fileName(versionId: String, ext: String): String = "$versionId.$ext"

	fun versionIdOf(fileName: String): String? {
		// Only the last extension is checked: "a.b.png" gives "a.b", while ".png" gives null
		// because its base is empty.
		val ext = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
		if (ext !in KNOWN_EXTENSIONS) return null
		val base = fileName.substringBeforeLast('.')
		return base.takeIf { it.isNotEmpty() }
	}

	fun isImage(path: String): Boolean =
		path.substringAfterLast('.', "").lowercase(Locale.ROOT) in IMAGE_EXTENSIONS
}
