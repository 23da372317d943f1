/*
 * Holds one complete set of theme colors, with a flag marking whether it is dark.
 */
package dev.mimetix.tempo.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * As a data class, palettes with equal fields compare equal, and copy() changes single colors.
 */
data class TempoPalette(
    val isDark: Boolean,
    val background: Color,
    val surface: Color,
    val surfaceElevated: Color,
    val borderSubtle: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val phaseAccent: Color,
    val phaseAccentSoft: Color,
    val focusAccent: Color,
    val shortBreakAccent: Color,
    val longBreakAccent: Color,
)
