/*
 * Bundles an access token, a refresh token and a User; all three are required.
 */
package net.zalnevel.android.data.model

data class LoginResult(
    val accessToken: String,
    val refreshToken: String,
    val user: User,
)
