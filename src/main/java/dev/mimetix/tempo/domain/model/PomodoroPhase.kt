/*
 * Names three timer phases, each with a display title and a short subtitle.
 */
package dev.mimetix.tempo.domain.model

enum class PomodoroPhase(val displayName: String, val subtitle: String) {
    FOCUS("Focus", "Deep work interval"),
    SHORT_BREAK("Short Break", "Recharge & stretch"),
    LONG_BREAK("Long Break", "Step away & reset")
}
