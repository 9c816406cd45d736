/*
 * Checks token refresh after a 401. Two cases run against the API server: a real expiry, and a
 * refresh token that has already been spent. A third builds TokenRefreshAuthenticator on its own
 * with a fake exchange to see how a transient failure is handled. The tokens are read and written
 * through the container's token store.
 */
package net.zalnevel.android

import kotlinx.coroutines.runBlocking
import net.zalnevel.android.data.api.RefreshAttempt
import net.zalnevel.android.data.api.RefreshTokenExchange
import net.zalnevel.android.data.api.TokenRefreshAuthenticator
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 6: a 401 refreshes the session through /auth/refresh and retries the call. */
class SessionTest : AppTest() {
    private val tokens get() = app.container.tokenStore

    @Test
    fun expiredAccessTokenIsRefreshedAndTheCallRetried() {
        signIn()
        val (access, refresh) = tokens.readAccessToken() to tokens.readRefreshToken()
        Thread.sleep(4_500) // the stand-in server's access tokens live 4 s
        // The expired token draws a 401. The authenticator refreshes, the call is retried and
        // succeeds, and both tokens are replaced.
        assertEquals(DEMO, runBlocking { app.container.authRepository.profile() }.getOrThrow().email)
        assertNotEquals(access, tokens.readAccessToken())
        assertNotEquals(refresh, tokens.readRefreshToken())
    }

    @Test
    fun refusedRefreshSignsOut() {
        signIn()
        val spent = tokens.readRefreshToken()!!
        // Refreshing with the token directly spends it. The stale access token then forces a 401
        // whose refresh the test expects the server to refuse.
        stub("/api/v1/auth/refresh", """{"refreshToken":"$spent"}""")
        tokens.save("stale-access", spent)
        assertTrue(runBlocking { app.container.authRepository.profile() }.isFailure)
        // A refused refresh must clear the stored session.
        assertFalse(tokens.isSignedIn())
    }

    @Test
    fun transientRefreshFailureBacksOffAndKeepsTheSession() {
        signIn()
        var calls = 0
        val authenticator = TokenRefreshAuthenticator(tokens, object : RefreshTokenExchange {
            override fun refresh(refreshToken: String): RefreshAttempt = RefreshAttempt.TransientFailure.also { calls++ }
        })
        val request = Request.Builder().url("http://127.0.0.1/api/v1/user/profile")
            .header("Authorization", "Bearer ${tokens.readAccessToken()}").build()
        // A minimal hand-built 401 response for the request, enough for authenticate to act on.
        val unauthorized = Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(401).message("").build()
        // Both calls return null, so there is no retry. The second one falls inside the backoff
        // and does not call the exchange again, so calls stays at 1 and the session is kept.
        assertNull(authenticator.authenticate(null, unauthorized))
        assertNull(authenticator.authenticate(null, unauthorized))
        assertEquals(1, calls)
        assertTrue(tokens.isSignedIn())
    }
}
