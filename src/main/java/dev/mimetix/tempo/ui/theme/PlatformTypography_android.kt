/*
 * Builds the Android text style that drops the extra font padding around text.
 */
package dev.mimetix.tempo.ui.theme

import androidx.compose.ui.text.PlatformTextStyle

internal fun defaultPlatformTextStyle(): PlatformTextStyle =
    PlatformTextStyle(includeFontPadding = false)
