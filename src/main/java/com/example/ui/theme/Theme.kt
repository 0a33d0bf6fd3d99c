/*
 * Builds the light and dark Material 3 colour schemes and wraps the caller's content in
 * MaterialTheme, using whichever scheme applies and the shared typography. The light scheme is
 * assembled from the palette constants, while the dark one uses inline values.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * outline and outlineVariant both take outlineVariant, and background and surface both take
 * SurfaceLight, so each of those pairs always shows the same colour.
 */
private val LightColorScheme = lightColorScheme(
    primary = primaryBlue,
    onPrimary = OnPrimary,
    primaryContainer = PrimaryBlueContainer,
    onPrimaryContainer = OnPrimaryContainer,
    secondary = SecondarySlate,
    onSecondary = Color.White,
    secondaryContainer = SecondaryContainer,
    onSecondaryContainer = onSecondaryFixed,
    tertiary = TertiaryBlue,
    onTertiary = Color.White,
    tertiaryContainer = TertiaryContainer,
    onTertiaryContainer = Color.White,
    background = SurfaceLight,
    onBackground = onSurface,
    surface = SurfaceLight,
    onSurface = onSurface,
    surfaceVariant = SurfaceContainerHighest,
    onSurfaceVariant = onSurfaceVariant,
    error = errorRed,
    onError = Color.White,
    errorContainer = ErrorContainer,
    onErrorContainer = OnErrorContainer,
    outline = outlineVariant,
    outlineVariant = outlineVariant,
    surfaceContainer = surfaceContainer,
    surfaceContainerHigh = surfaceContainerHigh,
    surfaceContainerHighest = SurfaceContainerHighest,
    surfaceContainerLow = SurfaceContainerLow,
    surfaceContainerLowest = surfaceContainerLowest
)

/**
 * Only the primary, secondary and surface families are set here, so error, tertiary, container and
 * outline slots keep darkColorScheme's defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF9CCAFF),
    onPrimary = Color(0xFF003258),
    primaryContainer = Color(0xFF00497B),
    onPrimaryContainer = Color(0xFFD0E4FF),
    secondary = Color(0xFFB5C7E8),
    onSecondary = Color(0xFF1E314D),
    surface = Color(0xFF101C2B),
    onSurface = Color(0xFFE2EDFD),
    surfaceVariant = Color(0xFF243245),
    onSurfaceVariant = Color(0xFFC0C7D2)
)

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // The scheme depends only on darkTheme, which follows the system setting whenever the caller
    // omits it. Passing it explicitly forces one scheme.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        typography = typography,
        content = content
    )
}
