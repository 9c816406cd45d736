/*
 * Records whether a refresh happened; every field except refreshed is optional and defaults to
 * null when omitted.
 */
package net.zalnevel.android.data.model

data class UsageRefreshMeta(
    val refreshed: Boolean,
    val reason: String? = null,
    val retryAfterSeconds: Int? = null,
    val targetOverLimit: Boolean? = null,
    val enforcementSyncedNodes: Int? = null,
    val deduped: Boolean? = null
)
