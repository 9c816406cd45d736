/*
 * Carries registration credentials; the codes and consent default to null when omitted.
 */
package net.zalnevel.android.data.model

data class RegisterRequest(
    val email: String,
    val password: String,
    val referralCode: String? = null,
    val promoCode: String? = null,
    val marketingConsent: Boolean? = null
)
