/*
 * Holds one announcement: its id, title and body, plus optional scheduling, ranking, pinning and
 * action-link details.
 */
package net.zalnevel.android.data.model

/**
 * Only id, title and body must be passed; level falls back to "info" and every other field to
 * null.
 */
data class Announcement(
    val id: String,
    val title: String,
    val body: String,
    val level: String = "info",
    val type: String? = null,
    val channel: String? = null,
    val startsAt: String? = null,
    val endsAt: String? = null,
    val priority: Int? = null,
    val pinned: Boolean? = null,
    val publishedAt: String? = null,
    val actionLabel: String? = null,
    val actionUrl: String? = null,
)
