/*
 * Converts applied packages to and from JSON with one shared Gson instance, returning null for
 * blank or unparseable text instead of throwing.
 */
package com.evvirix.adnavplayer.data.appliedpackage

import com.google.gson.Gson

object AppliedPackageJson {
    private val gson = Gson()

    fun encode(pkg: AppliedPackage): String = gson.toJson(pkg)

    fun decode(json: String?): AppliedPackage? {
        if (json.isNullOrBlank()) return null
        // Callers get null for both corrupt and absent JSON, so they cannot tell the two apart.
        return try {
            gson.fromJson(json, AppliedPackage::class.java)
        } catch (e: Exception) {
            null
        }
    }
}
