/*
 * Fetches announcements from the API and normalizes each one's level. Each call is wrapped in
 * runCatching, so network errors and unsuccessful responses come back as a failed Result rather
 * than being thrown.
 */
package net.zalnevel.android.data.repository

import net.zalnevel.android.data.api.ZalneVelApi
import net.zalnevel.android.data.model.Announcement

class AnnouncementRepository(
    private val api: ZalneVelApi,
) {
    private companion object {
        const val BROADCAST_TYPE = "BROADCAST"
        const val CLIENT_CHANNEL = "CLIENT"
    }

    // Falls back to the broadcast of any channel when the client channel has none.
    suspend fun broadcast(): Result<Announcement?> = runCatching {
        val primary = api.latestAnnouncement(channel = CLIENT_CHANNEL, type = BROADCAST_TYPE)
        // A failed or empty client-channel response yields null and triggers the second request.
        // If that one also fails or is empty, the result is a successful null.
        primary.data?.takeIf { primary.success }?.normalizedLevel()
            ?: api.latestAnnouncement(channel = null, type = BROADCAST_TYPE).let { fallback ->
                fallback.data
                    ?.takeIf { fallback.success }
                    ?.normalizedLevel()
            }
    }

    suspend fun updates(limit: Int = 20): Result<List<Announcement>> = runCatching {
        val response = api.announcements(
            channel = null,
            type = null,
            limit = limit.coerceIn(1, 50),
        )
        if (response.success) {
            response.data.orEmpty().map { it.normalizedLevel() }
        } else {
            // Throwing inside runCatching turns an unsuccessful response into a failed Result.
            throw ZalneVelApiException(
                message = response.error?.message ?: "公告暂时无法加载",
                code = response.error?.code,
            )
        }
    }

    /**
     * Lowercases the level and keeps it only if it is one of four known values, so "WARNING"
     * becomes "warning" and "critical" becomes "info".
     */
    private fun Announcement.normalizedLevel() =
        copy(
            level = level
                .lowercase()
                .takeIf { it in setOf("info", "success", "warning", "error") }
                ?: "info",
        )
}
