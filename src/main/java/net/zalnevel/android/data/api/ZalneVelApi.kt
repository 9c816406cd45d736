/*
 * Declares the backend's HTTP endpoints as Retrofit suspend functions whose relative paths resolve
 * against a base URL. Every call except subscriptionConfig decodes into ApiEnvelope, and each
 * endpoint has its own payload type. Several request bodies are plain string maps, so callers, not
 * types, decide their field names.
 */
package net.zalnevel.android.data.api

import net.zalnevel.android.data.model.Announcement
import net.zalnevel.android.data.model.ApiEnvelope
import net.zalnevel.android.data.model.AuthTokens
import net.zalnevel.android.data.model.LoginRequest
import net.zalnevel.android.data.model.LoginResult
import net.zalnevel.android.data.model.MessageResult
import net.zalnevel.android.data.model.PingTarget
import net.zalnevel.android.data.model.PublicBenefitStatus
import net.zalnevel.android.data.model.RegisterRequest
import net.zalnevel.android.data.model.RegisterResult
import net.zalnevel.android.data.model.Subscription
import net.zalnevel.android.data.model.TrafficRedeemResult
import net.zalnevel.android.data.model.TrafficReportRequest
import net.zalnevel.android.data.model.TrafficReportResult
import net.zalnevel.android.data.model.UsageData
import net.zalnevel.android.data.model.UserProfile
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ZalneVelApi {
    @GET("subscription/")
    suspend fun currentSubscription(): ApiEnvelope<Subscription>

    /**
     * The token is a path segment and format is sent as a query parameter. The response comes back
     * as raw text rather than an envelope.
     */
    @GET("subscription/{token}")
    suspend fun subscriptionConfig(
        @Path("token") token: String,
        @Query("format") format: String = "v2ray",
    ): String

    @GET("user/profile")
    suspend fun profile(): ApiEnvelope<UserProfile>

    @GET("user/usage")
    suspend fun usage(): ApiEnvelope<UsageData>

    @GET("user/public-benefit")
    suspend fun publicBenefit(): ApiEnvelope<PublicBenefitStatus>

    @POST("user/public-benefit/claim")
    suspend fun claimPublicBenefit(): ApiEnvelope<PublicBenefitStatus>

    /**
     * Uploads traffic totals to the backend.
     */
    @POST("traffic/report")
    suspend fun reportTraffic(
        @Body body: TrafficReportRequest,
    ): ApiEnvelope<TrafficReportResult>

    @POST("promo/redeem-traffic")
    suspend fun redeemTrafficPromo(
        @Body body: Map<String, String>,
    ): ApiEnvelope<TrafficRedeemResult>

    /**
     * login and register take typed request bodies, unlike the map bodies of the other auth calls.
     */
    @POST("auth/login")
    suspend fun login(
        @Body body: LoginRequest,
    ): ApiEnvelope<LoginResult>

    @POST("auth/register")
    suspend fun register(
        @Body body: RegisterRequest,
    ): ApiEnvelope<RegisterResult>

    /**
     * Its path ends in /auth/refresh, so TokenRefreshAuthenticator never retries a 401 from this
     * call.
     */
    @POST("auth/refresh")
    suspend fun refresh(
        @Body body: Map<String, String>,
    ): ApiEnvelope<AuthTokens>

    @POST("auth/logout")
    suspend fun logout(
        @Body body: Map<String, String>,
    ): ApiEnvelope<MessageResult>

    @POST("auth/forgot-password")
    suspend fun forgotPassword(
        @Body body: Map<String, String>,
    ): ApiEnvelope<MessageResult>

    @POST("auth/resend-verification")
    suspend fun resendVerification(
        @Body body: Map<String, String>,
    ): ApiEnvelope<MessageResult>

    /**
     * Retrofit omits a query parameter whose value is null, so passing null for channel or type
     * drops that filter.
     */
    @GET("announcements")
    suspend fun announcements(
        @Query("channel") channel: String? = "CLIENT",
        @Query("type") type: String? = "UPDATE",
        @Query("limit") limit: Int = 20,
    ): ApiEnvelope<List<Announcement>>

    /**
     * The type defaults to BROADCAST, unlike the UPDATE default above. The payload is nullable, so
     * callers must handle a missing announcement.
     */
    @GET("announcements/latest")
    suspend fun latestAnnouncement(
        @Query("channel") channel: String? = "CLIENT",
        @Query("type") type: String? = "BROADCAST",
    ): ApiEnvelope<Announcement?>

    /**
     * Returns the network test targets.
     */
    @GET("node/ping-targets")
    suspend fun pingTargets(): ApiEnvelope<List<PingTarget>>

    /**
     * baseUrl has a custom getter, so the system property is read on every access and a change
     * takes effect on the next read.
     */
    companion object {
        const val BASE_URL = "https://api.service.example/api/v1/"

        /**
         * The base URL every API call uses: the "zalnevel.api.url" setting (a JVM system property)
         * where it is set, else the service's API host.
         */
        val baseUrl: String
            get() = System.getProperty("zalnevel.api.url") ?: "https://api.vpn-service.example/api/v1/"
    }
}
