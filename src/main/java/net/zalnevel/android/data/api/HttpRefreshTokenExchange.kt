/*
 * Exchanges a refresh token for a new token pair by posting JSON to the API's auth/refresh path,
 * and turns every outcome into a RefreshAttempt. Non-2xx responses and bodies whose success flag
 * is not true go to RefreshFailureClassifier; a success missing data or either token, and any
 * thrown exception, count as transient.
 */
package net.zalnevel.android.data.api

import net.zalnevel.android.data.model.AuthTokens
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class HttpRefreshTokenExchange(
    private val refreshClient: OkHttpClient = OkHttpClient(),
) : RefreshTokenExchange {
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    override fun refresh(refreshToken: String): RefreshAttempt {
        val body = JSONObject()
            .put("refreshToken", refreshToken)
            .toString()
            .toRequestBody(jsonMediaType)

        val request = Request.Builder()
            .url(ZalneVelApi.baseUrl + "auth/refresh")
            .post(body)
            .build()

        // runCatching turns network and JSON parse errors into TransientFailure; the return
        // statements inside leave refresh directly with the classifier's result.
        return runCatching {
            refreshClient.newCall(request).execute().use { response ->
                val responseBody = response.body.string()
                if (!response.isSuccessful) {
                    // For example, a 401 with an unreadable body is terminal, while a 503 with no
                    // known code is transient.
                    return RefreshFailureClassifier.classify(response.code, responseBody)
                }

                val json = JSONObject(responseBody)
                if (!json.optBoolean("success")) {
                    return RefreshFailureClassifier.classify(response.code, responseBody)
                }

                val data = json.optJSONObject("data") ?: return RefreshAttempt.TransientFailure
                val refreshed = AuthTokens(
                    accessToken = data.optString("accessToken"),
                    refreshToken = data.optString("refreshToken"),
                )

                // optString yields an empty string for a missing key, so an absent token shows up
                // as blank here.
                if (refreshed.accessToken.isBlank() || refreshed.refreshToken.isBlank()) {
                    RefreshAttempt.TransientFailure
                } else {
                    RefreshAttempt.Success(refreshed)
                }
            }
        }.getOrElse {
            RefreshAttempt.TransientFailure
        }
    }
}
