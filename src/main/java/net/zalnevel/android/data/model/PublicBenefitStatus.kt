/*
 * Holds a benefit's claim state as an immutable value, with byte amounts kept as strings.
 */
package net.zalnevel.android.data.model

/**
 * The first nine fields are required; the last five are nullable and default to null.
 */
data class PublicBenefitStatus(
    val visible: Boolean,
    val isTrial: Boolean,
    val hasPaidPlan: Boolean,
    val canClaim: Boolean,
    val emailVerified: Boolean,
    val claimBytes: String,
    val activeBonusBytes: String,
    val cooldownDays: Int,
    val validDays: Int,
    val lastClaimedAt: String? = null,
    val nextClaimAt: String? = null,
    val activeBonusExpiresAt: String? = null,
    val subscriptionCreated: Boolean? = null,
    val bonusGranted: Boolean? = null,
)
