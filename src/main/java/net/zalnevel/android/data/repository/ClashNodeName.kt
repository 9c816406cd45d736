package net.zalnevel.android.data.repository

/**
 * Private to this file; equality compares all four fields.
 */
private data class ClashNodeName(
    val name: String,
    val host: String,
    val port: Int,
    val protocol: String
)
