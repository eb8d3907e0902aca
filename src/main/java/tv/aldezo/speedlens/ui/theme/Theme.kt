/*
 * Defines a fixed dark palette and wraps content in a Material 3 theme built from it.
 * SpeedLensTheme always applies this one dark scheme and keeps the typography already in effect.
 */
package tv.aldezo.speedlens.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val LensBlack = Color(0xFF05070A)
val LensPanel = Color(0xFF0B1117)
val LensPanelAlt = Color(0xFF111923)
val LensCyan = Color(0xFF46F0FF)
val LensLime = Color(0xFFD6FF5F)
val LensOrange = Color(0xFFFFB86B)
val LensText = Color(0xFFEAF7FF)
val LensMuted = Color(0xFF9FB3C3)
val LensRed = Color(0xFFFF6B6B)

/**
 * Roles not listed keep darkColorScheme defaults; each bright accent is paired with near-black
 * text.
 */
private val SpeedLensColors = darkColorScheme(
    primary = LensCyan,
    onPrimary = LensBlack,
    secondary = LensLime,
    onSecondary = LensBlack,
    tertiary = LensOrange,
    onTertiary = LensBlack,
    background = LensBlack,
    onBackground = LensText,
    surface = LensPanel,
    onSurface = LensText,
    surfaceVariant = LensPanelAlt,
    onSurfaceVariant = LensMuted,
    error = LensRed,
)

@Composable
fun SpeedLensTheme(content: @Composable () -> Unit) {
    // typography reads the enclosing MaterialTheme, so any outer typography carries through
    // unchanged.
    MaterialTheme(
        colorScheme = SpeedLensColors,
        typography = MaterialTheme.typography,
        content = content,
    )
}
