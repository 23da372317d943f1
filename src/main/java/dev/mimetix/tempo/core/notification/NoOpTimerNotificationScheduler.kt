/*
 * Implements every scheduler call as an empty body, so a caller holding a
 * TimerNotificationScheduler can run the timer flow without posting, cancelling or checking any
 * permission.
 */
package dev.mimetix.tempo.core.notification

import dev.mimetix.tempo.domain.model.ActiveTimerState
import dev.mimetix.tempo.domain.model.PomodoroPhase

object NoOpTimerNotificationScheduler : TimerNotificationScheduler {
    override fun requestPermissionIfNeeded() {}

    /**
     * Stores no foreground flag, so every later call does nothing whether the app was reported in
     * the foreground or not.
     */
    override fun setAppForegroundState(isForeground: Boolean) {}

    override fun onTimerRunning(
        state: ActiveTimerState,
        tagName: String?,
        soundAndHapticsEnabled: Boolean,
    ) {
    }

    override fun onTimerPaused(
        state: ActiveTimerState,
        tagName: String?,
    ) {
    }

    override fun onTimerStopped() {}

    override fun notifyPhaseCompleted(
        completedPhase: PomodoroPhase,
        nextPhase: PomodoroPhase,
        soundAndHapticsEnabled: Boolean,
    ) {
    }

    override fun notifyAppSwitchWarning(graceSeconds: Int) {}

    override fun cancelAppSwitchWarning() {}

    override fun notifySessionBroken() {}
}
