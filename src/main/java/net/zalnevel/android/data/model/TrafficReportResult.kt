/*
 * Holds traffic used, limit and remaining, each kept as a string.
 */
package net.zalnevel.android.data.model

data class TrafficReportResult(
    val trafficUsed: String,
    val trafficLimit: String,
    val remaining: String
)
