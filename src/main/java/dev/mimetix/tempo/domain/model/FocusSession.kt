/*
 * Records one timer interval: its phase, planned and actual seconds, start and completion epoch
 * milliseconds, local date, status and an optional quality rating, with nullable tag fields.
 */
package dev.mimetix.tempo.domain.model

import kotlinx.datetime.LocalDate

data class FocusSession(
    val id: Long = 0L,
    val tagId: Long?,
    val tagName: String?,
    val tagColorHex: Long?,
    val note: String,
    val phase: PomodoroPhase,
    val plannedDurationSec: Int,
    val actualDurationSec: Int,
    val startedAtEpochMs: Long,
    val completedAtEpochMs: Long,
    val localDate: LocalDate,
    val status: SessionStatus,
    val qualityStatus: FocusQualityStatus? = null
)
