/*
 * Lifecycle states of a connection, including transitional and error states.
 */
package net.zalnevel.android.core

enum class ConnectionState {
    Disconnected,
    Connecting,
    Connected,
    Disconnecting,
    Error,
}
