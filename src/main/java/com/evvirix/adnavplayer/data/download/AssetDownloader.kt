/*
 * Downloads a batch of assets, keyed by content version id, into an app-private folder one after
 * another on the IO dispatcher. Progress goes into shared counters on ScreenStatusTracker. Each
 * file is streamed to a ".part" file, then renamed to the name AssetFileNames gives it. A failed
 * asset becomes an unsuccessful record instead of an exception, so the rest of the batch still
 * runs.
 */
package com.evvirix.adnavplayer.data.download

import android.content.Context
import com.evvirix.adnavplayer.data.ApiClient
import com.evvirix.adnavplayer.data.AssetUrlDto
import com.evvirix.adnavplayer.runtime.ScreenStatusTracker
import java.io.File
import java.io.FileOutputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AssetDownloader(
	private val client: OkHttpClient = OkHttpClient.Builder()
		.addInterceptor(ScreenStatusTracker.interceptor)
		.build(),
) {
	suspend fun downloadAll(
		context: Context,
		urls: Map<String, AssetUrlDto>,
	): DownloadResult = withContext(Dispatchers.IO) {
		val dir = File(context.filesDir, ASSETS_DIR)
		if (!dir.exists()) {
			dir.mkdirs()
		}
		// Total is set before any download and done rises once per asset. The finally block zeroes
		// total even if the loop throws.
		ScreenStatusTracker.downloadTotal = urls.size
		ScreenStatusTracker.downloadDone = 0
		try {
			val results = urls.map { (contentVersionId, dto) ->
				val result = downloadOne(dir, contentVersionId, dto.url)
				ScreenStatusTracker.downloadDone++
				result
			}
			// A Failure still carries every result, including the successful ones. For example,
			// three assets where only "b" fails give the message "Failed: b".
			val failures = results.filter { !it.success }
			if (failures.isEmpty()) {
				DownloadResult.Success(results)
			} else {
				DownloadResult.Failure(
					message = "Failed: ${failures.joinToString(", ") { it.contentVersionId }}",
					assets = results,
				)
			}
		} finally {
			ScreenStatusTracker.downloadTotal = 0
		}
	}

	/**
	 * Request, HTTP and file errors all end as success = false with an error text, and localPath
	 * is empty on every failure.
	 */
	internal fun downloadOne(dir: File, contentVersionId: String, url: String): DownloadedAsset {
		return try {
			val request = Request.Builder().url(ApiClient.mediaUrl(url)).build()
			client.newCall(request).execute().use { response ->
				val body = response.body
				if (!response.isSuccessful) {
					return DownloadedAsset(
						contentVersionId = contentVersionId,
						localPath = "",
						sizeBytes = 0,
						success = false,
						error = "HTTP ${response.code}",
					)
				}
				if (body == null) {
					return DownloadedAsset(
						contentVersionId = contentVersionId,
						localPath = "",
						sizeBytes = 0,
						success = false,
						error = "Empty body",
					)
				}
				val ext = AssetFileNames.extensionFor(response.header("Content-Type"), url)
				val target = File(dir, AssetFileNames.fileName(contentVersionId, ext))
				val temp = File(dir, "${AssetFileNames.fileName(contentVersionId, ext)}.part")
				// Rejects ids that would place the file outside the assets folder, such as ids
				// containing a slash or "..".
				if (!isDirectChild(dir, target) || !isDirectChild(dir, temp)) {
					return DownloadedAsset(
						contentVersionId = contentVersionId,
						localPath = "",
						sizeBytes = 0,
						success = false,
						error = "Invalid asset id",
					)
				}
				// The partial file is always cleaned up, whether the download succeeds, fails or throws
				try {
					FileOutputStream(temp).use { out ->
						body.byteStream().copyTo(out)
					}
					// The old file is deleted first because renameTo may not overwrite an existing
					// target.
					if (target.exists() && !target.delete()) {
						return DownloadedAsset(
							contentVersionId = contentVersionId,
							localPath = "",
							sizeBytes = 0,
							success = false,
							error = "Cannot replace existing file",
						)
					}
					if (!temp.renameTo(target)) {
						return DownloadedAsset(
							contentVersionId = contentVersionId,
							localPath = "",
							sizeBytes = 0,
							success = false,
							error = "Rename failed",
						)
					}
					// If an id cached as "x.jpg" is now served as video, this removes the stale
					// "x.jpg" so only "x.mp4" remains.
					for (other in AssetFileNames.KNOWN_EXTENSIONS.filter { it != ext }) {
						File(dir, AssetFileNames.fileName(contentVersionId, other)).delete()
					}
					DownloadedAsset(
						contentVersionId = contentVersionId,
						localPath = target.absolutePath,
						sizeBytes = target.length(),
						success = true,
					)
				} finally {
					if (temp.exists()) {
						temp.delete()
					}
				}
			}
		} catch (e: Exception) {
			DownloadedAsset(
				contentVersionId = contentVersionId,
				localPath = "",
				sizeBytes = 0,
				success = false,
				error = e.message ?: "Unknown error",
			)
		}
	}

	/**
	 * Both paths are canonicalized, so ".." segments and symlinks are resolved before the parents
	 * are compared.
	 */
	private fun isDirectChild(dir: File, file: File): Boolean =
		file.canonicalFile.parentFile == dir.canonicalFile

	private companion object {
		const val ASSETS_DIR = "adnav_assets"
	}
}
