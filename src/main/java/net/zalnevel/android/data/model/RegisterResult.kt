/*
 * Holds a registration outcome; only id and email must be present.
 */
package net.zalnevel.android.data.model

data class RegisterResult(
    val id: String,
    val email: String,
    val role: String? = null,
    val message: String? = null
)
