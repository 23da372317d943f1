/*
 * Records any completed phase, saves the engine's new state with disk persistence, and tells the
 * notification scheduler the timer stopped.
 */
package dev.mimetix.tempo.ui

import dev.mimetix.tempo.domain.engine.EngineTransitionResult

internal suspend fun TempoViewModel.finishFocusWithoutBreak(transition: EngineTransitionResult) {
    transition.completedRecord?.let { repository.recordCompletedPhase(it) }
    repository.saveActiveTimerState(transition.state, true)
    notificationScheduler.onTimerStopped()
}
