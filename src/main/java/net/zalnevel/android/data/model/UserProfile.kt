/*
 * Account profile where only id and email are required; other fields default to null.
 */
package net.zalnevel.android.data.model

data class UserProfile(
    val id: String,
    val email: String,
    val role: String? = null,
    val status: String? = null,
    val createdAt: String? = null,
)
