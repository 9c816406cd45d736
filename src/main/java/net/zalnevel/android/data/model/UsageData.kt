/*
 * Holds a traffic usage snapshot; amounts and dates stay strings, while base limit, bonus limit
 * and entitlement default to null.
 */
package net.zalnevel.android.data.model

data class UsageData(
    val trafficUsed: String,
    val trafficLimit: String,
    val baseTrafficLimit: String? = null,
    val bonusTrafficLimit: String? = null,
    val trafficRemaining: String,
    val percentUsed: Double,
    val plan: UsagePlan,
    val entitlement: UsageEntitlement? = null,
    val status: String,
    val expireAt: String,
    val startAt: String,
)
