/*
 * Contract for persisting session tokens and email, which TokenRefreshAuthenticator reads,
 * replaces and clears.
 */
package net.zalnevel.android.data.auth

interface AuthTokenStore {
    fun save(accessToken: String, refreshToken: String, email: String? = null)
    fun readAccessToken(): String?
    fun readRefreshToken(): String?
    fun readEmail(): String?
    fun saveEmail(email: String)
    fun clear()
    fun isSignedIn(): Boolean
}
