/*
 * Holds timer, sound, theme, language and update preferences with defaults, and derives each
 * Pomodoro phase's length in seconds plus a fast-forward speed factor.
 */
package dev.mimetix.tempo.domain.model

data class TimerSettings(
    val focusMinutes: Int = 25,
    val shortBreakMinutes: Int = 5,
    val longBreakMinutes: Int = 15,
    val sessionsBeforeLongBreak: Int = 4,
    val dailyGoalSessions: Int = 4,
    val autoStartBreaks: Boolean = false,
    val autoStartFocus: Boolean = false,
    val soundAndHapticsEnabled: Boolean = true,
    val themePreference: ThemePreference = ThemePreference.SYSTEM,
    val fastForwardEnabled: Boolean = false,
    val languagePreference: LanguagePreference = LanguagePreference.SYSTEM,
    val autoUpdateEnabled: Boolean = true,
) {
    /**
     * Evaluates to 60 when fastForwardEnabled is true, otherwise 1.
     */
    val speedMultiplier: Int
        get() = if (fastForwardEnabled) 60 else 1

    /**
     * Minutes are clamped to each phase's range before converting to seconds, so a focus setting
     * of 0 yields 60 and 200 yields 10800.
     */
    fun durationSecondsFor(phase: PomodoroPhase): Int {
        return when (phase) {
            PomodoroPhase.FOCUS -> focusMinutes.coerceIn(1, 180) * 60
            PomodoroPhase.SHORT_BREAK -> shortBreakMinutes.coerceIn(1, 60) * 60
            PomodoroPhase.LONG_BREAK -> longBreakMinutes.coerceIn(1, 90) * 60
        }
    }
}
