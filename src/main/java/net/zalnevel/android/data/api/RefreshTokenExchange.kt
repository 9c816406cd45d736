package net.zalnevel.android.data.api

/**
 * 刷新 access token 的传输层抽象。
 * 生产实现为 [HttpRefreshTokenExchange]。
 */
interface RefreshTokenExchange {
    /**
     * Blocking call that must run off the main thread; it reports failures through RefreshAttempt
     * instead of throwing.
     */
    fun refresh(refreshToken: String): RefreshAttempt
}
