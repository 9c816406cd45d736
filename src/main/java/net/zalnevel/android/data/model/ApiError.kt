/*
 * Carries an error's message and code; neither field may be null.
 */
package net.zalnevel.android.data.model

data class ApiError(
    val message: String,
    val code: String,
)
