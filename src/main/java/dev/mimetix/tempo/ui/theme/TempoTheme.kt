/*
 * Resolves the app's light or dark mode from a stored preference, then builds a custom colour
 * palette whose accent follows the current Pomodoro phase. The accent change is animated, and both
 * the palette and a Material colour scheme are built from the same animated value, so custom and
 * Material components change colour together. The palette is published through a composition local
 * and the Material scheme through MaterialTheme, together with a fixed typography. Screens wrap
 * their content in TempoTheme once and read colours from either source.
 */
package dev.mimetix.tempo.ui.theme

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.sp
import dev.mimetix.tempo.domain.model.PomodoroPhase
import dev.mimetix.tempo.domain.model.ThemePreference

/**
 * Default palette with light values, returned when LocalTempoPalette is read with no TempoTheme
 * above it. Because it is a static local, a new provided value recomposes the whole provided
 * subtree rather than only the readers.
 */
val LocalTempoPalette = staticCompositionLocalOf {
    TempoPalette(
        isDark = false,
        background = Color(0xFFF5F6F8),
        surface = Color(0xFFFFFFFF),
        surfaceElevated = Color(0xFFECEFF4),
        borderSubtle = Color(0xFFE1E5EC),
        textPrimary = Color(0xFF14181F),
        textSecondary = Color(0xFF525B69),
        textTertiary = Color(0xFF8791A0),
        phaseAccent = Color(0xFFE05A3A),
        phaseAccentSoft = Color(0x1AE05A3A),
        focusAccent = Color(0xFFE05A3A),
        shortBreakAccent = Color(0xFF268573),
        longBreakAccent = Color(0xFF4658B8)
    )
}

/**
 * Fixed ARGB choices for tags, all fully opaque, stored as Long. The first, second and fourth
 * entries equal the light focus, short-break and long-break accents in TempoTheme.
 */
val PresetTagColors = listOf(
    0xFFE05A3AU.toLong(),
    0xFF268573U.toLong(),
    0xFFD99B26U.toLong(),
    0xFF4658B8U.toLong(),
    0xFF8E44ADU.toLong(),
    0xFF2B7A9BU.toLong(),
    0xFFC0392BU.toLong(),
    0xFF546E7AU.toLong()
)

/**
 * Callers pass the preference and phase. Both defaults give a system-following theme with the
 * focus accent.
 */
@Composable
fun TempoTheme(
    themePreference: ThemePreference = ThemePreference.SYSTEM,
    activePhase: PomodoroPhase = PomodoroPhase.FOCUS,
    content: @Composable () -> Unit
) {
    val systemDark = isSystemInDarkTheme()
    // Exhaustive over ThemePreference. Only SYSTEM depends on the device setting, which is re-read
    // on each composition so a system switch is picked up.
    val isDark = when (themePreference) {
        ThemePreference.SYSTEM -> systemDark
        ThemePreference.LIGHT -> false
        ThemePreference.DARK -> true
    }
    // Each phase has a darker light-mode colour and a brighter dark-mode variant. All three are
    // also stored in the palette, so screens can colour a specific phase regardless of which one
    // is active.
    val focusAccent = if (isDark) Color(0xFFF06A49) else Color(0xFFE05A3A)
    val shortBreakAccent = if (isDark) Color(0xFF38A893) else Color(0xFF268573)
    val longBreakAccent = if (isDark) Color(0xFF687BE0) else Color(0xFF4658B8)
    // Each time the target changes, the colour tweens over 320 ms from its current value instead
    // of jumping. For example, going from FOCUS to SHORT_BREAK fades from the focus colour to the
    // short-break colour. A change of dark mode also changes the target, so that is animated too.
    val phaseAccent by animateColorAsState(
        targetValue = when (activePhase) {
            PomodoroPhase.FOCUS -> focusAccent
            PomodoroPhase.SHORT_BREAK -> shortBreakAccent
            PomodoroPhase.LONG_BREAK -> longBreakAccent
        },
        animationSpec = tween(durationMillis = 320),
        label = "phaseAccent"
    )

    // The soft accent is derived from the animated value on every frame, so it fades in step with
    // phaseAccent. Its alpha is 0.16 in dark mode and 0.12 in light mode.
    val palette = if (isDark) {
        TempoPalette(
            isDark = true,
            background = Color(0xFF101318),
            surface = Color(0xFF181C24),
            surfaceElevated = Color(0xFF212733),
            borderSubtle = Color(0xFF29303E),
            textPrimary = Color(0xFFF3F5F8),
            textSecondary = Color(0xFF9BA4B4),
            textTertiary = Color(0xFF646E80),
            phaseAccent = phaseAccent,
            phaseAccentSoft = phaseAccent.copy(alpha = 0.16f),
            focusAccent = focusAccent,
            shortBreakAccent = shortBreakAccent,
            longBreakAccent = longBreakAccent
        )
    } else {
        TempoPalette(
            isDark = false,
            background = Color(0xFFF5F6F8),
            surface = Color(0xFFFFFFFF),
            surfaceElevated = Color(0xFFEEF1F5),
            borderSubtle = Color(0xFFE1E5EC),
            textPrimary = Color(0xFF14181F),
            textSecondary = Color(0xFF525B69),
            textTertiary = Color(0xFF8791A0),
            phaseAccent = phaseAccent,
            phaseAccentSoft = phaseAccent.copy(alpha = 0.12f),
            focusAccent = focusAccent,
            shortBreakAccent = shortBreakAccent,
            longBreakAccent = longBreakAccent
        )
    }

    // Maps palette entries onto Material roles so stock Material components also follow the phase
    // accent. onPrimary is white in both modes. Roles not listed keep the defaults of
    // darkColorScheme or lightColorScheme.
    val colorScheme = if (isDark) {
        darkColorScheme(
            primary = palette.phaseAccent,
            onPrimary = Color.White,
            primaryContainer = palette.phaseAccentSoft,
            onPrimaryContainer = palette.textPrimary,
            background = palette.background,
            onBackground = palette.textPrimary,
            surface = palette.surface,
            onSurface = palette.textPrimary,
            surfaceVariant = palette.surfaceElevated,
            onSurfaceVariant = palette.textSecondary,
            outline = palette.borderSubtle
        )
    } else {
        lightColorScheme(
            primary = palette.phaseAccent,
            onPrimary = Color.White,
            primaryContainer = palette.phaseAccentSoft,
            onPrimaryContainer = palette.textPrimary,
            background = palette.background,
            onBackground = palette.textPrimary,
            surface = palette.surface,
            onSurface = palette.textPrimary,
            surfaceVariant = palette.surfaceElevated,
            onSurfaceVariant = palette.textSecondary,
            outline = palette.borderSubtle
        )
    }

    // Center alignment with Trim.None splits any extra line height evenly above and below the
    // glyphs, including on the first and last lines.
    val centeredLineHeight = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None
    )
    // Computed once and shared by every style below.
    val platformTextStyle = defaultPlatformTextStyle()
    // OpenType tabular figures give every digit the same width. Only the numeric-heavy styles use
    // it (display, headline and large label), so changing numbers such as a countdown do not shift
    // sideways.
    val numericFeatures = "tnum"

    // Only seven styles are overridden. Any other Typography slot keeps the Material default.
    val typography = Typography(
        displayLarge = TextStyle(
            fontFamily = FontFamily.SansSerif,
            fontWeight = FontWeight.Light,
            fontSize = 68.sp,
            lineHeight = 72.sp,
            letterSpacing = (-1.5).sp,
            fontFeatureSettings = numericFeatures,
            lineHeightStyle = centeredLineHeight,
            platformStyle = platformTextStyle
        ),
        headlineMedium = TextStyle(
            fontFamily = FontFamily.SansSerif,
            fontWeight = FontWeight.SemiBold,
            fontSize = 24.sp,
            lineHeight = 30.sp,
            letterSpacing = (-0.4).sp,
            fontFeatureSettings = numericFeatures,
            lineHeightStyle = centeredLineHeight,
            platformStyle = platformTextStyle
        ),
        titleLarge = TextStyle(
            fontFamily = FontFamily.SansSerif,
            fontWeight = FontWeight.SemiBold,
            fontSize = 19.sp,
            lineHeight = 25.sp,
            letterSpacing = (-0.2).sp,
            lineHeightStyle = centeredLineHeight,
            platformStyle = platformTextStyle
        ),
        titleMedium = TextStyle(
            fontFamily = FontFamily.SansSerif,
            fontWeight = FontWeight.Medium,
            fontSize = 16.sp,
            lineHeight = 22.sp,
            lineHeightStyle = centeredLineHeight,
            platformStyle = platformTextStyle
        ),
        bodyLarge = TextStyle(
            fontFamily = FontFamily.SansSerif,
            fontWeight = FontWeight.Normal,
            fontSize = 15.sp,
            lineHeight = 22.sp,
            lineHeightStyle = centeredLineHeight,
            platformStyle = platformTextStyle
        ),
        bodyMedium = TextStyle(
            fontFamily = FontFamily.SansSerif,
            fontWeight = FontWeight.Normal,
            fontSize = 13.sp,
            lineHeight = 19.sp,
            lineHeightStyle = centeredLineHeight,
            platformStyle = platformTextStyle
        ),
        labelLarge = TextStyle(
            fontFamily = FontFamily.SansSerif,
            fontWeight = FontWeight.Medium,
            fontSize = 14.sp,
            lineHeight = 18.sp,
            fontFeatureSettings = numericFeatures,
            lineHeightStyle = centeredLineHeight,
            platformStyle = platformTextStyle
        )
    )

    // The palette is provided outside MaterialTheme, so content can read both LocalTempoPalette
    // and MaterialTheme.colorScheme.
    CompositionLocalProvider(LocalTempoPalette provides palette) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = typography,
            content = content
        )
    }
}
