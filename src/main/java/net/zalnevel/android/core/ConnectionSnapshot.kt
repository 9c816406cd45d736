/*
 * Immutable connection status. Its defaults describe a disconnected state with no node and no
 * message.
 */
package net.zalnevel.android.core

data class ConnectionSnapshot(
    val state: ConnectionState = ConnectionState.Disconnected,
    val nodeName: String? = null,
    val message: String? = null,
)
