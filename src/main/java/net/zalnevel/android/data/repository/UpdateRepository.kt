/*
 * Fetches the Android update descriptor on the IO dispatcher and returns it only when it is newer
 * than the running build. checkForUpdate maps the HTTP status, hands the body to parseUpdateInfo
 * and filters the result through isNewerUpdate. Every exception, parse errors included, ends up as
 * a failed Result.
 */
package net.zalnevel.android.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.zalnevel.android.data.model.AppUpdateInfo
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class UpdateRepository(
    private val client: OkHttpClient,
) {

    suspend fun checkForUpdate(
        currentVersion: String,
        currentVersionCode: Int,
    ): Result<AppUpdateInfo?> = withContext(Dispatchers.IO) {
        // Throws from the network, JSONObject or the checks below become Result.failure instead of
        // escaping the coroutine.
        runCatching {
            val request = Request.Builder()
                .url(ANDROID_UPDATE_URL)
                .get()
                .build()

            // A 404 counts as "no update", giving success with null rather than a failure; other
            // non-2xx codes become ZalneVelApiException, which runCatching wraps into the Result.
            client.newCall(request).execute().use { response ->
                // No update published
                if (response.code == 404) return@runCatching null
                if (!response.isSuccessful) {
                    throw ZalneVelApiException("暂时无法检查更新", "UPDATE_CHECK_FAILED")
                }
                val update = parseUpdateInfo(response.body.string())
                // Gives null when the update is not newer; for example, versionCode 12 against a
                // current code of 12 yields null.
                update.takeIf { isNewerUpdate(it, currentVersion, currentVersionCode) }
            }
        }
    }

    private fun parseUpdateInfo(body: String): AppUpdateInfo {
        val json = JSONObject(body)
        // Accepts both a payload wrapped in "data" and a bare top-level object.
        val data = json.optJSONObject("data") ?: json
        // "versionName" is the fallback key, and a leading v is dropped, so "v1.4.0" is stored as
        // "1.4.0".
        val version = data.optString("version").ifBlank { data.optString("versionName") }
            .removePrefix("v")
        if (version.isBlank()) {
            throw ZalneVelApiException("更新信息格式不正确", "INVALID_UPDATE_INFO")
        }
        // A download address that is present must pass isTrustedUpdateUrl or the whole parse
        // fails; an absent one stays null.
        val downloadUrl = data.optString("downloadUrl").ifBlank { data.optString("url") }
            .takeIf { it.isNotBlank() }
        if (downloadUrl != null && !isTrustedUpdateUrl(downloadUrl)) {
            throw ZalneVelApiException("更新地址不可信", "UNTRUSTED_UPDATE_URL")
        }
        return AppUpdateInfo(
            version = version,
            versionCode = data.optIntOrNull("versionCode"),
            title = data.optString("title").takeIf { it.isNotBlank() },
            notes = data.optString("notes").takeIf { it.isNotBlank() },
            releaseNotes = data.optString("releaseNotes").takeIf { it.isNotBlank() },
            downloadUrl = downloadUrl,
            url = data.optString("url").takeIf { it.isNotBlank() },
            required = data.optBoolean("required", false),
            publishedAt = data.optString("publishedAt").takeIf { it.isNotBlank() },
        )
    }

    companion object {
        // The "zalnevel.update.url" setting (a JVM system property) points the check elsewhere.
        private val ANDROID_UPDATE_URL: String
            get() = System.getProperty("zalnevel.update.url") ?: "https://api.appvendor.example/updater/android.json"
    }
}
