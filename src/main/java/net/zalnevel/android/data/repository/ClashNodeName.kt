package net.zalnevel.android.data.repository

/**
 * Equality compares all four fields.
 */
data class ClashNodeName(
    val name: String,
    val host: String,
    val port: Int,
    val protocol: String
)
