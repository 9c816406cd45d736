/*
 * Holds one node choice as an immutable value.
 */
package net.zalnevel.android.data.model

/**
 * Only id, name and rawUri are required; protocol defaults to "ss" and backendNodeId to null.
 */
data class NodeOption(
    val id: String,
    val name: String,
    val rawUri: String,
    val protocol: String = "ss",
    val backendNodeId: String? = null,
)
