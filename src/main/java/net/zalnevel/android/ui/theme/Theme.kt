/*
 * Defines the app's fixed dark palette and maps it onto a Material 3 color scheme. A theme wrapper
 * then applies that scheme to any composable content placed inside it.
 */
package net.zalnevel.android.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only some of these feed the scheme below. The soft, pale, muted and page-background values are
 * not mapped into it and reach screens only when referenced directly.
 */
val ZalneVelAppBackground = Color(0xFF0B0C0F)
val ZalneVelPageBackground = Color(0xFF0D0E11)
val ZalneVelPanel = Color(0xFF191A1F)
val ZalneVelPanelSoft = Color(0xFF23242B)
val ZalneVelTextPrimary = Color(0xFFF4F4F5)
val ZalneVelTextSecondary = Color(0xFFA1A1AA)
val ZalneVelTextMuted = Color(0xFF71717A)
val ZalneVelViolet = Color(0xFF8B5CF6)
val ZalneVelVioletSoft = Color(0xFFA78BFA)
val ZalneVelVioletPale = Color(0xFFDDD6FE)
val ZalneVelEmerald = Color(0xFF34D399)
val ZalneVelEmeraldSoft = Color(0xFF6EE7B7)
val ZalneVelAmber = Color(0xFFFCD34D)
val ZalneVelRed = Color(0xFFF87171)

/**
 * Built once with darkColorScheme, so slots not set here keep Material's dark defaults. Outline
 * uses white at 10% alpha to stay faint on the dark panels.
 */
private val ZalneVelColors: ColorScheme = darkColorScheme(
    primary = ZalneVelViolet,
    onPrimary = Color.White,
    secondary = ZalneVelEmerald,
    tertiary = ZalneVelAmber,
    background = ZalneVelAppBackground,
    onBackground = ZalneVelTextPrimary,
    surface = ZalneVelPanel,
    onSurface = ZalneVelTextPrimary,
    surfaceVariant = ZalneVelPanelSoft,
    onSurfaceVariant = ZalneVelTextSecondary,
    error = ZalneVelRed,
    outline = Color.White.copy(alpha = 0.10f)
)

@Composable
fun ZalneVelTheme(content: @Composable () -> Unit) {
    // No light scheme or system setting is consulted, so wrapped content always renders with this
    // dark scheme.
    MaterialTheme(colorScheme = ZalneVelColors, content = content)
}
