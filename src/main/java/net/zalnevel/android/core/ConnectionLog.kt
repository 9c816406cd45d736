/*
 * Immutable log entry that pairs a message with a numeric timestamp.
 */
package net.zalnevel.android.core

data class ConnectionLog(
    val timestamp: Long,
    val message: String,
)
