/*
 * Converts any throwable into a ZalneVelApiException, pulling the message and code out of an HTTP
 * error body with regexes instead of JSON parsing.
 */
package net.zalnevel.android.data.repository

import retrofit2.HttpException

internal fun Throwable.toZalneVelApiException(defaultMessage: String): ZalneVelApiException =
    when (this) {
        is ZalneVelApiException -> this
        is HttpException -> {
            // A missing response or body gives an empty string, so both regexes miss and the
            // default message is used.
            val body = response()?.errorBody()?.string().orEmpty()
            val message = messageRegex.find(body)?.groupValues?.getOrNull(1)
            val errorCode = codeRegex.find(body)?.groupValues?.getOrNull(1)
            ZalneVelApiException(message = message ?: defaultMessage, code = errorCode)
        }
        else -> ZalneVelApiException(message = message ?: defaultMessage)
    }

/**
 * Only quoted string values match, so "code": 404 leaves the code null.
 */
private val messageRegex = Regex("\"message\"\\s*:\\s*\"([^\"]+)\"")
private val codeRegex = Regex("\"code\"\\s*:\\s*\"([^\"]+)\"")
