/*
 * Helpers for the update check: a nullable JSON int reader, a host test for download addresses and
 * the rule that decides whether an update is newer.
 */
@file:JvmName("UpdateRepositoryKt")

package net.zalnevel.android.data.repository

import net.zalnevel.android.data.model.AppUpdateInfo
import org.json.JSONObject
import java.net.URI
import java.util.Locale

/**
 * A missing key or a JSON null gives null instead of optInt's default of 0.
 */
internal fun JSONObject.optIntOrNull(name: String): Int? =
    if (!has(name) || isNull(name)) null else optInt(name)

internal fun isTrustedUpdateUrl(url: String): Boolean {
    val uri = runCatching { URI(url) }.getOrNull() ?: return false
    // Only https URLs whose host is appvendor.example or one of its subdomains pass; a malformed
    // URI or one without a host returns false.
    if (uri.scheme != "https") return false
    val host = uri.host.orEmpty().lowercase(Locale.ROOT)
    return host == "appvendor.example" || host.endsWith(".appvendor.example")
}

fun isNewerUpdate(update: AppUpdateInfo, currentVersion: String, currentVersionCode: Int): Boolean {
    val updateCode = update.versionCode
    // When versionCode is present it decides alone; version strings are compared only when it is
    // null.
    if (updateCode != null) {
        return updateCode > currentVersionCode
    }
    return compareVersions(update.version, currentVersion) > 0
}

// Compares dotted numeric versions, ignoring a leading "v" and anything after "-".
private fun compareVersions(a: String, b: String): Int {
    val aParts = a.removePrefix("v").substringBefore("-").split(".")
    val bParts = b.removePrefix("v").substringBefore("-").split(".")
    val count = maxOf(aParts.size, bParts.size)
    for (i in 0 until count) {
        // Missing or non-numeric parts count as 0, so "1.2" equals "1.2.0" and "1.3" beats
        // "1.2.9".
        val av = aParts.getOrNull(i)?.toIntOrNull() ?: 0
        val bv = bParts.getOrNull(i)?.toIntOrNull() ?: 0
        if (av != bv) return av.compareTo(bv)
    }
    return 0
}
