/*
 * Declares the hooks a timer uses to show its state outside the app: countdown running or paused,
 * stop, phase completion, app-switch warning and broken session.
 */
package dev.mimetix.tempo.core.notification

import dev.mimetix.tempo.domain.model.ActiveTimerState
import dev.mimetix.tempo.domain.model.PomodoroPhase

interface TimerNotificationScheduler {
    fun requestPermissionIfNeeded()

    /**
     * While this is true, the Android implementation posts only the app-switch warning.
     */
    fun setAppForegroundState(isForeground: Boolean)

    fun onTimerRunning(
        state: ActiveTimerState,
        tagName: String?,
        soundAndHapticsEnabled: Boolean,
    )

    fun onTimerPaused(
        state: ActiveTimerState,
        tagName: String?,
    )

    fun onTimerStopped()

    fun notifyPhaseCompleted(
        completedPhase: PomodoroPhase,
        nextPhase: PomodoroPhase,
        soundAndHapticsEnabled: Boolean,
    )

    fun notifyAppSwitchWarning(graceSeconds: Int)

    fun cancelAppSwitchWarning()

    fun notifySessionBroken()
}
