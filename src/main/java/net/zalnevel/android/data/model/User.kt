/*
 * Immutable account record where, unlike UserProfile, role is always required.
 */
package net.zalnevel.android.data.model

data class User(val id: String, val email: String, val role: String)
