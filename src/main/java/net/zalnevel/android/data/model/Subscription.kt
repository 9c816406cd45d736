/*
 * Describes one subscription with its Plan; traffic and dates are kept as strings.
 */
package net.zalnevel.android.data.model

data class Subscription(
    val id: String,
    val planId: String,
    val subUrl: String,
    val trafficUsed: String,
    val startAt: String,
    val expireAt: String,
    val status: String,
    val plan: Plan
)
