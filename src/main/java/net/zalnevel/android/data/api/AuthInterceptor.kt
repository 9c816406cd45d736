/*
 * Adds a Bearer Authorization header from the token store to each outgoing request, reading the
 * token again on every call; a missing or blank token lets the request go out unchanged.
 */
package net.zalnevel.android.data.api

import net.zalnevel.android.data.auth.TokenStore
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(private val tokenStore: TokenStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val accessToken = tokenStore.readAccessToken()
        val request = if (accessToken.isNullOrBlank()) {
            chain.request()
        } else {
            chain.request().newBuilder()
                .header("Authorization", "Bearer $accessToken")
                .build()
        }
        return chain.proceed(request)
    }
}
