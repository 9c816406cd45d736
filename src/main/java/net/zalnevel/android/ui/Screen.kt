/*
 * Top-level destinations the UI can switch between: login, registration and home.
 */
package net.zalnevel.android.ui

internal enum class Screen {
    Login,
    Register,
    Home
}
