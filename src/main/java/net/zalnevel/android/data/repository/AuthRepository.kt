/*
 * Wraps the account API calls in Result values and keeps the token store in step with them: login
 * saves tokens and email, profile refreshes the cached email, and signOut clears the store. login,
 * register and profile treat a response whose success flag is false as a failure carrying the
 * server's message and code, or a fixed message when none is given. They then pass every failure
 * through toZalneVelApiException. cachedEmail, isSignedIn and signOut only touch the token store
 * and make no network call.
 */
package net.zalnevel.android.data.repository

import net.zalnevel.android.data.api.ZalneVelApi
import net.zalnevel.android.data.auth.TokenStore
import net.zalnevel.android.data.model.LoginRequest
import net.zalnevel.android.data.model.RegisterRequest
import net.zalnevel.android.data.model.UserProfile

class AuthRepository(
    private val api: ZalneVelApi,
    private val tokenStore: TokenStore
) {
    suspend fun login(email: String, password: String): Result<Unit> = runCatching {
        val response = api.login(LoginRequest(email = email.trim(), password = password))
        val auth = response.data
        // A successful response with null data still counts as a failure, so tokens are saved only
        // when both conditions hold.
        if (!response.success || auth == null) {
            throw ZalneVelApiException(response.error?.message ?: "登录失败", response.error?.code)
        }
        // The stored email comes from the server's user record, not from the trimmed input.
        tokenStore.save(auth.accessToken, auth.refreshToken, auth.user.email)
    }.recoverCatching { error ->
        throw error.toZalneVelApiException("登录失败")
    }

    suspend fun register(email: String, password: String, marketingConsent: Boolean): Result<Unit> = runCatching {
        val response = api.register(
            RegisterRequest(
                email = email.trim(),
                password = password,
                marketingConsent = marketingConsent
            )
        )
        if (!response.success) {
            throw ZalneVelApiException(response.error?.message ?: "注册失败", response.error?.code)
        }
    }.recoverCatching { error ->
        throw error.toZalneVelApiException("注册失败")
    }

    /**
     * Errors here stay as thrown, without conversion to ZalneVelApiException.
     */
    suspend fun resendVerification(email: String): Result<Unit> = runCatching {
        api.resendVerification(mapOf("email" to email.trim()))
    }

    /**
     * As with resendVerification, the response content is discarded, so only a thrown error makes
     * the Result fail.
     */
    suspend fun forgotPassword(email: String): Result<Unit> = runCatching {
        api.forgotPassword(mapOf("email" to email.trim()))
    }

    suspend fun profile(): Result<UserProfile> = runCatching {
        val response = api.profile()
        if (!response.success) throw ZalneVelApiException(response.error?.message ?: "无法读取账号信息", response.error?.code)
        val profile = response.data ?: throw ZalneVelApiException("无法读取账号信息")
        // A blank email from the server leaves the previously cached one in place.
        if (profile.email.isNotBlank()) {
            tokenStore.saveEmail(profile.email)
        }
        profile
    }.recoverCatching { error ->
        throw error.toZalneVelApiException("无法读取账号信息")
    }

    fun cachedEmail(): String? = tokenStore.readEmail()

    fun isSignedIn(): Boolean = tokenStore.isSignedIn()

    fun signOut() = tokenStore.clear()
}
