/*
 * Implements AuthTokenStore on EncryptedSharedPreferences, encrypting both preference names and
 * values under a master key held in the Android Keystore. Writes use apply, so they reach disk
 * asynchronously while reads see them at once.
 */
package net.zalnevel.android.data.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class TokenStore(context: Context) : AuthTokenStore {
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * SIV encrypts names deterministically, so the same key can be found again on lookup; GCM
     * protects the values.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "zalnevel_secure_tokens",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    // `email` is optional; when non-blank it is stored trimmed.
    override fun save(accessToken: String, refreshToken: String, email: String?) {
        val editor = prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
        // A null or blank email leaves the stored email as it is, so token-only saves such as the
        // authenticator's keep the email.
        if (!email.isNullOrBlank()) editor.putString(KEY_EMAIL, email.trim())
        editor.apply()
    }

    override fun readAccessToken(): String? = prefs.getString(KEY_ACCESS_TOKEN, null)

    override fun readRefreshToken(): String? = prefs.getString(KEY_REFRESH_TOKEN, null)

    override fun readEmail(): String? = prefs.getString(KEY_EMAIL, null)

    override fun saveEmail(email: String) {
        prefs.edit().putString(KEY_EMAIL, email.trim()).apply()
    }

    /**
     * Removes every entry, the email included.
     */
    override fun clear() = prefs.edit().clear().apply()

    /**
     * Only the access token counts here; a stored refresh token on its own does not.
     */
    override fun isSignedIn(): Boolean = !readAccessToken().isNullOrBlank()

    private companion object {
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_EMAIL = "email"
    }
}
