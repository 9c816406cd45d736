/*
 * Gives Compose code the AppContainer; reading it with no provider above throws instead of using a
 * default.
 */
@file:JvmName("AppContainerKt")

package net.zalnevel.android.data

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalAppContainer: ProvidableCompositionLocal<AppContainer> = staticCompositionLocalOf<AppContainer> {
    error("AppContainer is not provided")
}
