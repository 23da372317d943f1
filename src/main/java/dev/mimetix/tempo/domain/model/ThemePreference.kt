/*
 * The three theme choices, each with its display label.
 */
package dev.mimetix.tempo.domain.model

enum class ThemePreference(val label: String) {
    SYSTEM("System"),
    LIGHT("Light"),
    DARK("Dark"),
}
