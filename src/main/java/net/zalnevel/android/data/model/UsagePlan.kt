/*
 * Identifies a usage plan by id and name, with an integer duration.
 */
package net.zalnevel.android.data.model

data class UsagePlan(val id: String, val name: String, val duration: Int)
