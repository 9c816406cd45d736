/*
 * Plain host and port pair parsed from a node share link.
 */
package net.zalnevel.android.domain

data class NodeEndpoint(val host: String, val port: Int)
