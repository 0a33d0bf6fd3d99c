/*
 * Defines the app's fixed colour constants as fully opaque ARGB values. The light palette and the
 * error tones feed LightColorScheme in Theme.kt, and errorRed is also used directly by screens.
 * The phase colours and the safe/warning pairs sit outside any scheme.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// ==================== LIGHT PALETTE ====================
val primaryBlue = Color(0xFF005994)
/**
 * Container shade is a lighter blue than primaryBlue; OnPrimaryContainer is the text colour drawn
 * on it.
 */
val PrimaryBlueContainer = Color(0xFF0072BB)
val OnPrimary = Color(0xFFFFFFFF)
val OnPrimaryContainer = Color(0xFFEBF2FF)

/**
 * The secondary and tertiary pairs go only into the light scheme, because the dark scheme uses its
 * own inline values.
 */
val SecondarySlate = Color(0xFF4D5F7B)
val SecondaryContainer = Color(0xFFCBDEFF)
val onSecondaryFixed = Color(0xFF071C35)

val TertiaryBlue = Color(0xFF004BC8)
val TertiaryContainer = Color(0xFF2764EC)

val SurfaceLight = Color(0xFFF8F9FF)
val surfaceContainerLowest = Color(0xFFFFFFFF)
val SurfaceContainerLow = Color(0xFFEFF4FF)
val surfaceContainer = Color(0xFFE5EEFF)
val surfaceContainerHigh = Color(0xFFDCE9FF)
val SurfaceContainerHighest = Color(0xFFD3E4FE)

val onSurface = Color(0xFF0B1C30)
val onSurfaceVariant = Color(0xFF404751)

val outlineVariant = Color(0xFFC0C7D2)

// ==================== SHARED SEMANTIC ====================

val errorRed = Color(0xFFBA1A1A)
/**
 * These two fill the light scheme's errorContainer and onErrorContainer slots.
 */
val ErrorContainer = Color(0xFFFFDAD6)
val OnErrorContainer = Color(0xFF93000A)

// ==================== PHASE COLORS ====================
val PhaseRColor = Color(0xFFDC2626)
/**
 * Phase colours are not part of MaterialTheme, so code reads them by name, one for each of R, S, T
 * and N.
 */
val PhaseSColor = Color(0xFFD97706)
val PhaseTColor = Color(0xFF2563EB)
val PhaseNColor = Color(0xFF64748B)

// ==================== SAFE / WARNING ====================
val safeGreen = Color(0xFF16A34A)
val safeGreenContainer = Color(0xFFDCFCE7)
val warningAmber = Color(0xFFEAB308)
val WarningAmberContainer = Color(0xFFFEF9C3)

