/*
 * Pairs the outcome metadata of a usage refresh with its usage data.
 */
package net.zalnevel.android.data.model

data class UsageRefreshData(
    val refresh: UsageRefreshMeta,
    val usage: UsageData
)
