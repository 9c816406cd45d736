/*
 * Pairs a success flag with an optional payload of any type and an optional ApiError.
 */
package net.zalnevel.android.data.model

data class ApiEnvelope<T>(
    val success: Boolean,
    val data: T? = null,
    val error: ApiError? = null,
)
