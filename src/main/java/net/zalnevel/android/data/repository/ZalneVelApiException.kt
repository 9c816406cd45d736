/*
 * Carries a user-facing message plus an optional machine-readable code.
 */
package net.zalnevel.android.data.repository

class ZalneVelApiException(
    override val message: String,
    val code: String? = null,
) : Exception(message)
