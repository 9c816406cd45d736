/*
 * Pairs an email with a password in one immutable value.
 */
package net.zalnevel.android.data.model

data class LoginRequest(
    val email: String,
    val password: String,
)
