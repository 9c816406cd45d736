/*
 * Holds a redeemed code's traffic grant; bonus bytes stay a string, unlike trafficGb.
 */
package net.zalnevel.android.data.model

data class TrafficRedeemResult(
    val code: String,
    val trafficGb: Int,
    val bonusBytes: String,
    val validDays: Int,
    val expiresAt: String,
    val subscriptionCreated: Boolean? = null
)
