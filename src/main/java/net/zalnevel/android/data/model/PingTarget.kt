/*
 * Immutable value tying a node id to a host and port.
 */
package net.zalnevel.android.data.model

data class PingTarget(val nodeId: String, val host: String, val port: Int)
