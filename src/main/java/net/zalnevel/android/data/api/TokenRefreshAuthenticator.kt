/*
 * Handles OkHttp authentication challenges by retrying the failed request once with a newer access
 * token. That token is either one a concurrent call already stored or one obtained through the
 * refresh exchange. A lock guards the shared backoff state: success saves the new tokens and
 * resets it, a terminal failure wipes the token store, and a transient failure keeps the session
 * but blocks refreshes for a growing interval.
 */
package net.zalnevel.android.data.api

import net.zalnevel.android.data.auth.AuthTokenStore
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

// Recovers expired access tokens without treating endpoint availability
// problems as proof that the saved session is invalid.
class TokenRefreshAuthenticator(
    private val tokenStore: AuthTokenStore,
    private val refreshExchange: RefreshTokenExchange = HttpRefreshTokenExchange(),
) : Authenticator {
    /**
     * Epoch milliseconds before which no refresh is attempted; 0 means no backoff is active.
     */
    private var refreshBackoffUntil: Long = 0L
    /**
     * Consecutive transient failures since the last success; it scales the backoff length.
     */
    private var transientFailureCount: Int = 0

    override fun authenticate(route: Route?, response: Response): Request? {
        // A response with a prior response means a retry was already made and failed, so give up
        // and let the caller see this response.
        if (response.getResponseCount() >= 2) return null
        // A rejected refresh call is never retried here, which keeps refresh from looping on
        // itself.
        if (response.request.url.encodedPath.endsWith("/auth/refresh")) return null

        val refreshToken = tokenStore.readRefreshToken()
        if (refreshToken.isNullOrBlank()) return null

        return synchronized(this) {
            val storedAccess = tokenStore.readAccessToken()
            val failedAccess = response.request.header("Authorization")?.removePrefix("Bearer ")
            // If another thread stored a different token after this request went out, retry with
            // that token instead of refreshing again.
            if (!storedAccess.isNullOrBlank() && storedAccess != failedAccess) {
                return@synchronized response.request.withAccessToken(storedAccess)
            }

            val now = System.currentTimeMillis()
            if (now < refreshBackoffUntil) return@synchronized null

            when (val result = refreshExchange.refresh(refreshToken)) {
                is RefreshAttempt.Success -> {
                    transientFailureCount = 0
                    refreshBackoffUntil = 0L
                    // No email is passed, so the email already in the store is kept.
                    tokenStore.save(result.tokens.accessToken, result.tokens.refreshToken)
                    response.request.withAccessToken(result.tokens.accessToken)
                }
                RefreshAttempt.TerminalFailure -> {
                    tokenStore.clear()
                    null
                }
                RefreshAttempt.TransientFailure -> {
                    transientFailureCount += 1
                    // 30 s per consecutive failure, capped at 120 s: 1 failure gives 30 s, 3 give
                    // 90 s, and 5 would give 150 s but are capped to 120 s.
                    val backoff = (TRANSIENT_BACKOFF_BASE_MS * transientFailureCount)
                        .coerceAtMost(TRANSIENT_BACKOFF_MAX_MS)
                    refreshBackoffUntil = System.currentTimeMillis() + backoff
                    null
                }
            }
        }
    }

    private fun Request.withAccessToken(accessToken: String): Request =
        newBuilder()
            .header("Authorization", "Bearer $accessToken")
            .build()

    private fun Response.getResponseCount(): Int {
        var count = 1
        var prior = priorResponse
        while (prior != null) {
            count += 1
            prior = prior.priorResponse
        }
        return count
    }

    private companion object {
        const val TRANSIENT_BACKOFF_BASE_MS = 30_000L
        const val TRANSIENT_BACKOFF_MAX_MS = 120_000L
    }
}
