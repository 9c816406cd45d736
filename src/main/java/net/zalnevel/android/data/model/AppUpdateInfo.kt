/*
 * Describes an app version, with optional version code, notes and links.
 */
package net.zalnevel.android.data.model

/**
 * Only version must be passed; required defaults to false and the other fields to null.
 */
data class AppUpdateInfo(
    val version: String,
    val versionCode: Int? = null,
    val title: String? = null,
    val notes: String? = null,
    val releaseNotes: String? = null,
    val downloadUrl: String? = null,
    val url: String? = null,
    val required: Boolean = false,
    val publishedAt: String? = null,
)
