/*
 * Stores any record of the skipped break and saves the new focus state to disk. It then shows the
 * running notification with no tag name and starts a ticker loop, which replaces any loop already
 * running.
 */
package dev.mimetix.tempo.ui

import dev.mimetix.tempo.domain.engine.EngineTransitionResult
import dev.mimetix.tempo.domain.model.TimerSettings

internal suspend fun TempoViewModel.skipBreakToFocus(
    transition: EngineTransitionResult,
    currentSettings: TimerSettings
) {
    transition.completedRecord?.let { repository.recordCompletedPhase(it) }
    repository.saveActiveTimerState(transition.state, true)
    notificationScheduler.onTimerRunning(
        state = transition.state,
        tagName = null,
        soundAndHapticsEnabled = currentSettings.soundAndHapticsEnabled
    )
    startTickerLoop()
}
