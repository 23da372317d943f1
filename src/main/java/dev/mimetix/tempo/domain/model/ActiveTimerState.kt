package dev.mimetix.tempo.domain.model

/**
 * Pure-domain timer snapshot, with timing held in epoch milliseconds.
 */
data class ActiveTimerState(
    val phase: PomodoroPhase = PomodoroPhase.FOCUS,
    val runState: TimerRunState = TimerRunState.IDLE,
    val completedFocusInCycle: Int = 0,
    val totalPhaseDurationSec: Int = 25 * 60,
    val remainingMillis: Long = 25 * 60 * 1000L,
    val phaseStartedAtEpochMs: Long? = null,
    val targetEndEpochMs: Long? = null,
    val selectedTagId: Long? = null,
    val sessionNote: String = "",
    val selectedQualityStatus: FocusQualityStatus? = null,
    val isExtended: Boolean = false,
    val sessionAccumulatedSec: Int = 0,
    val completedAutomatically: Boolean = false,
) {
    /** Remaining time rounded up to whole seconds, capped at the phase length. */
    val remainingSeconds: Int
        get() = ((remainingMillis.coerceAtLeast(0L) + 999L) / 1000L)
            .toInt()
            .coerceAtMost(totalPhaseDurationSec)

    /**
     * Remaining time rounds up, so elapsed rounds down: 1499.2 s left of 1500 s still shows 0
     * elapsed. Never negative.
     */
    val elapsedSeconds: Int get() = (totalPhaseDurationSec - remainingSeconds).coerceAtLeast(0)

    /**
     * Uses raw millis rather than whole seconds, so progress moves smoothly. Example: 375,000 ms
     * left of 1500 s gives 0.75. Overrun clamps to 1.
     */
    val progressFraction: Float
        get() = if (totalPhaseDurationSec > 0) {
            (1f - remainingMillis / (totalPhaseDurationSec * 1000f)).coerceIn(0f, 1f)
        } else {
            // A phase length of zero or less would divide by zero.
            0f
        }

    /** Chrome is hidden only while the timer owns the screen. */
    val isChromeHidden: Boolean
        get() = runState == TimerRunState.RUNNING ||
            runState == TimerRunState.PAUSED ||
            runState == TimerRunState.AWAITING_DECISION ||
            runState == TimerRunState.BROKEN
}
