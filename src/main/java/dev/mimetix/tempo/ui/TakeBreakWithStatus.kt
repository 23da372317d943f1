/*
 * Stores any completed focus record, persists the break state, shows the running notification and
 * starts the ticker. The sound flag is read from settings when this coroutine runs, not when the
 * transition was computed.
 */
package dev.mimetix.tempo.ui

import dev.mimetix.tempo.domain.engine.EngineTransitionResult

internal suspend fun TempoViewModel.takeBreakWithStatus(transition: EngineTransitionResult) {
    transition.completedRecord?.let { repository.recordCompletedPhase(it) }
    repository.saveActiveTimerState(transition.state, true)
    notificationScheduler.onTimerRunning(
        state = transition.state,
        tagName = null,
        soundAndHapticsEnabled = settings.value.soundAndHapticsEnabled
    )
    startTickerLoop()
}
