package net.zalnevel.android.data.api

import net.zalnevel.android.data.model.AuthTokens

/**
 * 刷新 token 的结果。
 *
 * - [Success]：成功拿到新 token。
 * - [TerminalFailure]：服务端明确拒绝 refresh token（终态错误码或 401）。
 * - [TransientFailure]：瞬时故障（网络异常、其它失败状态、解析异常）。
 */
sealed interface RefreshAttempt {
    data class Success(val tokens: AuthTokens) : RefreshAttempt
    /**
     * Callers should drop the stored session; a retry with the same refresh token cannot succeed.
     */
    data object TerminalFailure : RefreshAttempt
    data object TransientFailure : RefreshAttempt
}
