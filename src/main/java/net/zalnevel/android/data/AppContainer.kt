/*
 * Builds the app's shared networking stack and data layer once per instance: an OkHttp client that
 * adds the stored access token to requests and hands auth challenges to TokenRefreshAuthenticator,
 * a Retrofit API on top of it, and the repositories built from that API. The single tokenStore is
 * shared by the interceptor, the authenticator and AuthRepository, so they all work on the same
 * stored tokens. UpdateRepository gets its own client with shorter timeouts and no auth handling.
 */
package net.zalnevel.android.data

import android.content.Context
import java.util.concurrent.TimeUnit
import net.zalnevel.android.BuildConfig
import net.zalnevel.android.data.api.AuthInterceptor
import net.zalnevel.android.data.api.TokenRefreshAuthenticator
import net.zalnevel.android.data.api.ZalneVelApi
import net.zalnevel.android.data.auth.TokenStore
import net.zalnevel.android.data.repository.AnnouncementRepository
import net.zalnevel.android.data.repository.AuthRepository
import net.zalnevel.android.data.repository.SubscriptionRepository
import net.zalnevel.android.data.repository.UpdateRepository
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class AppContainer(context: Context) {
    val tokenStore = TokenStore(context)

    private val okHttp = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .authenticator(TokenRefreshAuthenticator(tokenStore))
        .addInterceptor(AuthInterceptor(tokenStore))
        .apply {
            // In debug builds a logging interceptor is added, but with level NONE it logs nothing.
            if (BuildConfig.DEBUG) {
                val logging = HttpLoggingInterceptor()
                logging.level = HttpLoggingInterceptor.Level.NONE
                addInterceptor(logging)
            }
        }
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl(ZalneVelApi.baseUrl)
        .client(okHttp)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val api: ZalneVelApi = retrofit.create(ZalneVelApi::class.java)
    val authRepository = AuthRepository(api, tokenStore)
    val subscriptionRepository = SubscriptionRepository(api)
    val announcementRepository = AnnouncementRepository(api)
    val updateRepository = UpdateRepository(
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .build(),
    )
}
