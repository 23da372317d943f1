package dev.mimetix.tempo.domain.engine

import dev.mimetix.tempo.domain.model.ActiveTimerState
import dev.mimetix.tempo.domain.model.PomodoroPhase

/**
 * Result of a transition call.
 */
data class EngineTransitionResult(
    val state: ActiveTimerState,
    val completedRecord: CompletedPhaseRecord? = null,
    val completedPhaseType: PomodoroPhase? = null,
)
