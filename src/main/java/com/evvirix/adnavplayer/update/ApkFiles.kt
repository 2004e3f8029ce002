package com.evvirix.adnavplayer.update

import java.io.File
import java.security.MessageDigest

/** The downloaded APKs in cache/updates: their names, the sha256 check and what is no longer needed. */
object ApkFiles {

    fun apkName(versionCode: Int): String = "update-$versionCode.apk"

    /** True when [file] exists and its sha256 is [expectedSha256] (hex, either case). */
    fun isVerified(file: File, expectedSha256: String): Boolean {
        if (!file.isFile) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            var read: Int
            while (input.read(buffer).also { read = it } >= 0) digest.update(buffer, 0, read)
        }
        return digest.digest().joinToString("") { "%02x".format(it) }.equals(expectedSha256, ignoreCase = true)
    }

    /**
     * Every file but the APK of [targetVersionCode]: APKs of the installed ([installedVersionCode])
     * or older versions, of superseded releases, and .part files of aborted downloads.
     */
    fun staleFiles(files: List<File>, targetVersionCode: Int, installedVersionCode: Int): List<File> =
        files.filter { it.name != apkName(targetVersionCode) || targetVersionCode <= installedVersionCode }
}
