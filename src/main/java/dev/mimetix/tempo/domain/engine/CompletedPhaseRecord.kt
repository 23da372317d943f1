package dev.mimetix.tempo.domain.engine

import dev.mimetix.tempo.domain.model.FocusQualityStatus
import dev.mimetix.tempo.domain.model.PomodoroPhase
import dev.mimetix.tempo.domain.model.SessionStatus

/**
 * One completed phase, emitted by the engine.
 */
data class CompletedPhaseRecord(
    val phase: PomodoroPhase,
    val plannedDurationSec: Int,
    val actualDurationSec: Int,
    val startedAtEpochMs: Long,
    val completedAtEpochMs: Long,
    val tagId: Long?,
    val quickNote: String,
    val status: SessionStatus,
    val selfQualityStatus: FocusQualityStatus? = null,
)
