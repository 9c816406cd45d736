/*
 * Holds one plan's terms as an immutable value.
 */
package net.zalnevel.android.data.model

/**
 * Only id and name are required; trafficLimit is a string that defaults to "0".
 */
data class Plan(
    val id: String,
    val name: String,
    val description: String? = null,
    val price: Long = 0,
    val duration: Int = 0,
    val trafficLimit: String = "0",
    val speedLimit: Int? = null,
    val maxDevices: Int = 1,
)
