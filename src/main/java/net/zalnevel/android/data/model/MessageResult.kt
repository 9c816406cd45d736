/*
 * Holds a single message string, which is null when none is supplied.
 */
package net.zalnevel.android.data.model

data class MessageResult(
    val message: String? = null,
)
