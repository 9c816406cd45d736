/*
 * Carries upload and download byte counts with a timestamp; nodeId may be null.
 */
package net.zalnevel.android.data.model

data class TrafficReportRequest(
    val nodeId: String?,
    val bytes_up: Long,
    val bytes_down: Long,
    val timestamp: Long
)
