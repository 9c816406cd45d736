/*
 * Groups limits and node permissions; each field defaults to null when absent.
 */
package net.zalnevel.android.data.model

data class UsageEntitlement(
    val speedLimit: Int? = null,
    val maxDevices: Int? = null,
    val canUsePaidNodes: Boolean? = null,
    val canUseAdminOnlyNodes: Boolean? = null,
    val bypassNodeSpeedFilter: Boolean? = null,
)
