/*
 * Applies the outcome of one engine reconcile to the repository and to the notifications. When the
 * engine reports a finished phase, the record is stored and the state is always written to disk,
 * whatever persistSnapshot says. Completion is then announced together with the next phase, and
 * the ticker is restarted or stopped to match the new run state. When no phase finished, only the
 * state is saved, and it goes to disk only when persistSnapshot is set.
 */
package dev.mimetix.tempo.ui

import dev.mimetix.tempo.domain.engine.EngineTransitionResult
import dev.mimetix.tempo.domain.model.TimerRunState
import dev.mimetix.tempo.domain.model.TimerSettings

internal suspend fun TempoViewModel.reconcileNow(
    result: EngineTransitionResult,
    currentSettings: TimerSettings,
    persistSnapshot: Boolean
) {
    if (result.completedPhaseType != null) {
        result.completedRecord?.let { repository.recordCompletedPhase(it) }
        repository.saveActiveTimerState(result.state, true)
        notificationScheduler.notifyPhaseCompleted(
            completedPhase = result.completedPhaseType,
            nextPhase = result.state.phase,
            soundAndHapticsEnabled = currentSettings.soundAndHapticsEnabled
        )
        if (result.state.runState == TimerRunState.RUNNING) {
            notificationScheduler.onTimerRunning(
                state = result.state,
                tagName = currentTagName(result.state.selectedTagId),
                soundAndHapticsEnabled = currentSettings.soundAndHapticsEnabled
            )
            // startTickerLoop cancels the loop that is running and begins a new one, so its tick
            // count starts again at zero.
            startTickerLoop()
        } else {
            tickerJob?.cancel()
        }
        return
    }

    repository.saveActiveTimerState(result.state, persistSnapshot)
}
