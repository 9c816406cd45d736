/*
 * Chooses which native layers a connection starts; fromName falls back to Full.
 */
package net.zalnevel.android.core

enum class VpnDebugMode {
    Full,
    XrayOnly,
    HevOnly;

    companion object {
        fun fromName(value: String): VpnDebugMode {
            return entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: Full
        }
    }
}
