/*
 * Lists four focus quality ratings, each pairing a display label with an emoji glyph.
 */
package dev.mimetix.tempo.domain.model

enum class FocusQualityStatus(val label: String, val iconGlyph: String) {
    DEEP_FLOW("Deep flow", "⚡"),
    STEADY("Steady", "🙂"),
    DISTRACTED("Distracted", "🌀"),
    DRAINED("Drained", "🪫")
}
