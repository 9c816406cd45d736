package net.zalnevel.android.data.model

/**
 * The token pair that /auth/refresh returns.
 */
data class AuthTokens(
    val accessToken: String,
    val refreshToken: String,
)
