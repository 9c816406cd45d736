/*
 * Used by the refresh exchange to decide whether a failed refresh means the refresh token cannot
 * be used again. classify first pulls an error code from the body, then checks the terminal set
 * before looking at the HTTP status.
 */
package net.zalnevel.android.data.api

import org.json.JSONObject

/**
 * 把刷新接口的失败响应归类为终态失败还是瞬时故障。
 *
 * 响应体中的错误码属于终态码，或 HTTP 状态为 401 时视为终态失败；
 * 其它一切失败（含无法解析的响应）都按瞬时故障处理。
 */
object RefreshFailureClassifier {
    /** 表示 refresh token 无法继续使用的错误码。 */
    private val terminalCodes = setOf(
        "INVALID_REFRESH_TOKEN",
        "REFRESH_TOKEN_INVALID",
        "REFRESH_TOKEN_REVOKED",
        "SESSION_REVOKED",
        "TOKEN_REVOKED",
        "ACCOUNT_SUSPENDED",
        "ACCOUNT_BLOCKED",
        "ACCOUNT_DISABLED",
        "USER_DISABLED",
        "USER_DELETED",
    )

    /**
     * A 500 whose body has error.code SESSION_REVOKED is terminal through the code check; a 400
     * with an unknown code is transient.
     */
    fun classify(httpStatus: Int, bodyText: String?): RefreshAttempt {
        val code = errorCode(bodyText)
        return when {
            code in terminalCodes -> RefreshAttempt.TerminalFailure
            httpStatus == 401 -> RefreshAttempt.TerminalFailure
            else -> RefreshAttempt.TransientFailure
        }
    }

    private fun errorCode(bodyText: String?): String? {
        if (bodyText.isNullOrBlank()) return null
        return (
            runCatching {
                val json = JSONObject(bodyText)
                // If an error object is present its code wins even when empty, since optString
                // returns an empty string, not null; the top-level code is read only when error is
                // absent or not an object.
                json.optJSONObject("error")?.optString("code") ?: json.optString("code")
            }.getOrNull()
                // JSON 解析失败时用正则提取 code 字段。
                ?: CODE_FIELD.find(bodyText)?.groupValues?.getOrNull(1)
            )?.takeIf { it.isNotBlank() }
    }

    /**
     * Matches the first "code":"value" pair anywhere in the text, so it is used only when the body
     * is not valid JSON.
     */
    private val CODE_FIELD = Regex("\"code\"\\s*:\\s*\"([^\"]+)\"")
}
