/*
 * Causes that can trigger a refresh, from app start to a missing node.
 */
package net.zalnevel.android.ui.screens

internal enum class RefreshReason { AppStart, Foreground, Manual, Disconnect, MissingNode }
