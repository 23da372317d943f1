/*
 * Holds the timer screen's state and turns user actions, app lifecycle events and a 250 ms ticker
 * into PomodoroEngine transitions. Each action reads the current timerState and settings values
 * and asks the engine for a new state synchronously. It then launches a coroutine that saves that
 * state through the repository and updates the notification scheduler. The ticker calls
 * reconcileNow so the engine can detect a phase whose time has run out, and package-level helpers
 * of the same names persist and announce the resulting transitions. A separate grace job breaks a
 * running focus session when the app stays switched away for 7,000 ms.
 */
package dev.mimetix.tempo.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.mimetix.tempo.core.notification.TimerNotificationScheduler
import dev.mimetix.tempo.core.notification.createPlatformNotificationScheduler
import dev.mimetix.tempo.core.ota.OtaManager
import dev.mimetix.tempo.core.ota.OtaStatus
import dev.mimetix.tempo.data.repository.TempoRepository
import dev.mimetix.tempo.domain.engine.PomodoroEngine
import dev.mimetix.tempo.domain.model.ActiveTimerState
import dev.mimetix.tempo.domain.model.FocusQualityStatus
import dev.mimetix.tempo.domain.model.LanguagePreference
import dev.mimetix.tempo.domain.model.PomodoroPhase
import dev.mimetix.tempo.domain.model.StatsSummary
import dev.mimetix.tempo.domain.model.Tag
import dev.mimetix.tempo.domain.model.ThemePreference
import dev.mimetix.tempo.domain.model.TimerRunState
import dev.mimetix.tempo.domain.model.TimerSettings
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * The two grace constants describe one span, 7,000 ms being 7 s. The warning shows the seconds
 * value while the delay and the return check use the milliseconds value, so changing one without
 * the other makes the warning disagree with when the break happens.
 */
private const val APP_SWITCH_GRACE_MILLIS = 7_000L

private const val APP_SWITCH_GRACE_SECONDS = 7

/**
 * Both dependencies are internal so the package-level helper functions can reach them. The
 * defaults build a repository and the platform notification scheduler when none is passed.
 */
class TempoViewModel(
    internal val repository: TempoRepository = TempoRepository(),
    internal val notificationScheduler: TimerNotificationScheduler = createPlatformNotificationScheduler(),
) : ViewModel() {

    /**
     * These three are exposed straight from the repository, and every action reads their current
     * values to take a snapshot before calling the engine.
     */
    val settings: StateFlow<TimerSettings> = repository.settings
    val tags: StateFlow<List<Tag>> = repository.tags
    val timerState: StateFlow<ActiveTimerState> = repository.activeTimerState
    /**
     * Recomputed whenever sessions, tags or settings emit, and today's date is read from the
     * repository clock on each recomputation. Until the first emission it holds a summary computed
     * directly by the repository. The upstream stays collected for 5,000 ms after the last
     * subscriber leaves.
     */
    val statsSummary: StateFlow<StatsSummary> = combine(
        repository.sessions,
        repository.tags,
        repository.settings,
    ) { sessions, tags, settings ->
        PomodoroEngine.computeStatsSummary(
            sessions = sessions,
            tags = tags,
            todayDate = repository.timeProvider.currentLocalDate(),
            dailyGoalSessions = settings.dailyGoalSessions,
        )
    }.stateIn(
        scope = viewModelScope,
        initialValue = repository.computeCurrentStatsSummary(),
        started = SharingStarted.WhileSubscribed(5_000),
    )

    val otaManager = OtaManager(scope = viewModelScope)
    val otaStatus: StateFlow<OtaStatus> = otaManager.status

    /**
     * Internal so the ReconcileNow helper can cancel it. startTickerLoop cancels the previous job
     * before storing a new one, so this field holds the only loop the class keeps a handle to.
     */
    internal var tickerJob: Job? = null
    /**
     * Replaced on each new app switch and cleared when the app returns, so only one delayed break
     * is pending at a time.
     */
    private var appSwitchGraceJob: Job? = null
    /**
     * Set only when a running focus session is left by an app switch. It is cleared on return or
     * when the session is broken, and onAppForegrounded uses it to measure how long the app was
     * away.
     */
    private var switchedAwayAtEpochMs: Long? = null

    /**
     * Reconciling first lets the engine settle a phase whose end passed while the app was closed,
     * and the ticker is started only if timerState still reads RUNNING afterwards.
     */
    init {
        notificationScheduler.requestPermissionIfNeeded()
        reconcileNow(persistSnapshot = true)
        if (timerState.value.runState == TimerRunState.RUNNING) {
            startTickerLoop()
        }
        if (settings.value.autoUpdateEnabled) {
            otaManager.checkForUpdates(isManual = false)
        }
    }

    /**
     * The foreground flag is cleared for every phase, but only a running focus session goes on to
     * the warning and the grace job.
     */
    fun onAppBackgrounded(isScreenLocked: Boolean) {
        notificationScheduler.setAppForegroundState(isForeground = false)
        val current = timerState.value
        if (current.phase != PomodoroPhase.FOCUS || current.runState != TimerRunState.RUNNING) {
            return
        }
        if (isScreenLocked) {
            // Screen was manually locked by the user — do NOT break the session.
            return
        }
        // Genuine app-switch: warn and schedule break
        switchedAwayAtEpochMs = repository.timeProvider.nowEpochMillis()
        // The grace given to the warning, the delay below and the check in onAppForegrounded all
        // come from the APP_SWITCH_GRACE_* constants.
        notificationScheduler.notifyAppSwitchWarning(graceSeconds = APP_SWITCH_GRACE_SECONDS)
        // Cancelling any earlier grace job first leaves a single pending break, so repeated
        // background events restart the 7,000 ms countdown rather than stacking breaks.
        appSwitchGraceJob?.cancel()
        appSwitchGraceJob = viewModelScope.launch {
            delay(APP_SWITCH_GRACE_MILLIS)
            breakActiveFocusSession()
        }
    }

    /**
     * Undoes the app-switch setup: it sets the foreground flag, cancels the pending grace job and
     * removes the warning. The recorded switch time is read and cleared at once, so a later return
     * cannot reuse it.
     */
    fun onAppForegrounded() {
        notificationScheduler.setAppForegroundState(isForeground = true)
        appSwitchGraceJob?.cancel()
        appSwitchGraceJob = null
        notificationScheduler.cancelAppSwitchWarning()

        val switchedAt = switchedAwayAtEpochMs
        switchedAwayAtEpochMs = null
        val now = repository.timeProvider.nowEpochMillis()

        // The threshold is the grace delay of onAppBackgrounded. If the grace job
        // did not get to run while the app was away, the break is applied here instead. The
        // function returns before reconciling so the broken state is not overwritten with a
        // running one.
        if (
            switchedAt != null &&
            timerState.value.phase == PomodoroPhase.FOCUS &&
            timerState.value.runState == TimerRunState.RUNNING &&
            now - switchedAt >= APP_SWITCH_GRACE_MILLIS
        ) {
            // For example, leaving at 10,000 ms and coming back at 17,500 ms gives 7,500, which is
            // at least 7,000, so the session breaks. Coming back at 15,000 gives 5,000 and the
            // timer is reconciled instead.
            breakActiveFocusSession()
            return
        }

        // Reconciling with a disk write settles any phase that ran out while the app was away. An
        // update check follows only when auto-update is on.
        reconcileNow(persistSnapshot = true)
        if (settings.value.autoUpdateEnabled) {
            otaManager.checkForUpdates(isManual = false)
        }
    }

    /**
     * Called from the grace job or from onAppForegrounded. The guard makes a second call do
     * nothing once the state has left running focus.
     */
    private fun breakActiveFocusSession() {
        val current = timerState.value
        if (current.phase != PomodoroPhase.FOCUS || current.runState != TimerRunState.RUNNING) {
            return
        }
        // The ticker is cancelled before the broken state is saved so that no further reconcile
        // tick can write a running state over it.
        tickerJob?.cancel()
        // Cleared here as well, so a return after the grace job already fired does not try to
        // break the session again.
        switchedAwayAtEpochMs = null
        val broken = PomodoroEngine.breakFocusOnAppSwitch(current)
        viewModelScope.launch {
            repository.saveActiveTimerState(broken, persistToDisk = true)
            notificationScheduler.notifySessionBroken()
        }
    }

    /**
     * The engine decides the state that follows a broken one using the current settings. The
     * result is written to disk and the notification is cleared as a stopped timer.
     */
    fun acknowledgeBrokenSession() {
        val current = timerState.value
        val updated = PomodoroEngine.acknowledgeBrokenSession(current, settings.value)
        viewModelScope.launch {
            repository.saveActiveTimerState(updated, persistToDisk = true)
            notificationScheduler.onTimerStopped()
        }
    }

    /**
     * State, time and settings are read once so the engine call and the notification below work
     * from the same snapshot.
     */
    fun toggleStartPause() {
        val current = timerState.value
        val now = repository.timeProvider.nowEpochMillis()
        val currentSettings = settings.value
        when (current.runState) {
            TimerRunState.IDLE, TimerRunState.PAUSED -> {
                val started = PomodoroEngine.startOrResume(current, currentSettings, now)
                viewModelScope.launch {
                    repository.saveActiveTimerState(started, persistToDisk = true)
                    notificationScheduler.onTimerRunning(
                        state = started,
                        tagName = currentTagName(started.selectedTagId),
                        soundAndHapticsEnabled = currentSettings.soundAndHapticsEnabled,
                    )
                    // The ticker loop ends as soon as timerState is not RUNNING, so it is started
                    // only after the running state has been saved.
                    startTickerLoop()
                }
            }
            TimerRunState.RUNNING -> {
                val paused = PomodoroEngine.pause(current, currentSettings, now)
                // Cancelled before the paused state is saved so that no later tick reconciles the
                // running state over it.
                tickerJob?.cancel()
                viewModelScope.launch {
                    repository.saveActiveTimerState(paused, persistToDisk = true)
                    notificationScheduler.onTimerPaused(
                        state = paused,
                        tagName = currentTagName(paused.selectedTagId),
                    )
                }
            }
            TimerRunState.AWAITING_DECISION,
            TimerRunState.BROKEN,
            -> {
                // Don't allow toggle here; user must either resume or stop via explicit actions
            }
        }
    }

    /**
     * The ticker is cancelled before the engine computes the decision state. Only the transition's
     * state is saved, with a disk write, and the notification is cleared as stopped.
     */
    fun stopActiveFocusSession() {
        val current = timerState.value
        val now = repository.timeProvider.nowEpochMillis()
        tickerJob?.cancel()
        val transition = PomodoroEngine.stopFocusSessionToDecision(current, settings.value, now)
        viewModelScope.launch {
            repository.saveActiveTimerState(transition.state, persistToDisk = true)
            notificationScheduler.onTimerStopped()
        }
    }

    /**
     * The engine returns the extended state, which is saved, announced as running and given a
     * fresh ticker loop that replaces any current one.
     */
    fun extendFocusSession(extraMinutes: Int) {
        val current = timerState.value
        val now = repository.timeProvider.nowEpochMillis()
        val currentSettings = settings.value
        val extended = PomodoroEngine.extendFocusSession(current, extraMinutes, currentSettings, now)
        viewModelScope.launch {
            repository.saveActiveTimerState(extended, persistToDisk = true)
            notificationScheduler.onTimerRunning(
                state = extended,
                tagName = currentTagName(extended.selectedTagId),
                soundAndHapticsEnabled = currentSettings.soundAndHapticsEnabled,
            )
            startTickerLoop()
        }
    }

    /**
     * Runs entirely in a coroutine because the speed used below comes from the settings returned
     * by updateSettings. Only a running timer has its end time moved; idle or paused states keep
     * their values.
     */
    fun toggleFastForwardMode(enabled: Boolean) {
        viewModelScope.launch {
            val updatedSettings = repository.updateSettings { current ->
                current.copy(fastForwardEnabled = enabled)
            }
            val current = timerState.value
            if (current.runState == TimerRunState.RUNNING) {
                val now = repository.timeProvider.nowEpochMillis()
                val speed = updatedSettings.speedMultiplier
                // Fast-forward runs the clock at the engine's speedMultiplier (60), so only the
                // wall-clock end time is moved and remainingMillis is left as is. For example,
                // 60,000 ms remaining gives an end 1,000 ms from now. The 100 ms floor keeps the
                // end time in the future.
                // Turning fast-forward off uses a speed of 1, so the end time is reset to now plus
                // the full remaining time.
                val realRemainingMs = (current.remainingMillis / speed).coerceAtLeast(100L)
                val updated = current.copy(targetEndEpochMs = now + realRemainingMs)
                repository.saveActiveTimerState(updated, persistToDisk = true)
            }
        }
    }

    /**
     * Turning the option on triggers an immediate check marked as manual, and turning it off
     * dismisses any OTA notice.
     */
    fun updateAutoUpdateEnabled(enabled: Boolean) {
        viewModelScope.launch {
            repository.updateSettings { it.copy(autoUpdateEnabled = enabled) }
            if (enabled) {
                otaManager.checkForUpdates(isManual = true)
            } else {
                otaManager.dismiss()
            }
        }
    }

    fun triggerOtaDownload() {
        otaManager.startDownload()
    }

    fun manualCheckForUpdates() {
        otaManager.checkForUpdates(isManual = true)
    }

    fun dismissToast() {
        otaManager.dismissToast()
    }

    fun dismissOtaNotification() {
        otaManager.dismiss()
    }

    /**
     * A null status keeps whatever status the state already holds, while a given status overrides
     * it before the engine completes focus and starts the break. The ticker is not cancelled here
     * because the helper's startTickerLoop replaces it.
     */
    fun takeBreakWithStatus(status: FocusQualityStatus? = null) {
        val currentState = if (status != null) {
            timerState.value.copy(selectedQualityStatus = status)
        } else {
            timerState.value
        }
        val now = repository.timeProvider.nowEpochMillis()
        val transition = PomodoroEngine.completeFocusAndStartBreak(currentState, settings.value, now)
        // This call resolves to the package-level helper, because that one takes an
        // EngineTransitionResult rather than a status.
        viewModelScope.launch { takeBreakWithStatus(transition) }
    }

    /**
     * Unlike takeBreakWithStatus, a status is required and always replaces the selected one. The
     * ticker is cancelled before the engine moves focus to idle.
     */
    fun finishFocusWithStatus(status: FocusQualityStatus) {
        val currentState = timerState.value.copy(selectedQualityStatus = status)
        val now = repository.timeProvider.nowEpochMillis()
        tickerJob?.cancel()
        val transition = PomodoroEngine.completeFocusToIdle(currentState, settings.value, now)
        viewModelScope.launch { finishFocusWithStatus(transition) }
    }

    /**
     * Follows the same path as finishFocusWithStatus, but keeps the quality status the state
     * already holds.
     */
    fun finishFocusWithoutBreak() {
        val currentState = timerState.value
        val now = repository.timeProvider.nowEpochMillis()
        tickerJob?.cancel()
        val transition = PomodoroEngine.completeFocusToIdle(currentState, settings.value, now)
        viewModelScope.launch { finishFocusWithoutBreak(transition) }
    }

    /**
     * The ticker is cancelled first, then the engine's transition ending the break is handed to
     * the helper for recording and saving.
     */
    fun stopBreakSession() {
        val currentState = timerState.value
        val now = repository.timeProvider.nowEpochMillis()
        tickerJob?.cancel()
        val transition = PomodoroEngine.stopBreakToIdle(currentState, settings.value, now)
        viewModelScope.launch { stopBreakSession(transition) }
    }

    /**
     * The running notification gets no tag name here, and startTickerLoop replaces any loop still
     * running.
     */
    fun startNextFocusSession() {
        val currentState = timerState.value
        val now = repository.timeProvider.nowEpochMillis()
        val currentSettings = settings.value
        val nextState = PomodoroEngine.startNextFocusSession(currentState, currentSettings, now)
        viewModelScope.launch {
            repository.saveActiveTimerState(nextState, persistToDisk = true)
            notificationScheduler.onTimerRunning(nextState, null, currentSettings.soundAndHapticsEnabled)
            startTickerLoop()
        }
    }

    /**
     * The same settings snapshot is passed to the helper, so the notification's sound flag matches
     * the one the engine used.
     */
    fun skipBreakToFocus() {
        val currentState = timerState.value
        val now = repository.timeProvider.nowEpochMillis()
        val currentSettings = settings.value
        val transition = PomodoroEngine.skipBreakToFocus(currentState, currentSettings, now)
        viewModelScope.launch { skipBreakToFocus(transition, currentSettings) }
    }

    /**
     * Choosing the status that is already selected clears it to null, while choosing a different
     * one replaces it.
     */
    fun selectQualityStatus(status: FocusQualityStatus?) {
        val current = timerState.value
        val nextStatus = if (current.selectedQualityStatus == status) null else status
        val updated = current.copy(selectedQualityStatus = nextStatus)
        viewModelScope.launch {
            repository.saveActiveTimerState(updated, persistToDisk = true)
        }
    }

    /**
     * Works like selectQualityStatus: passing the selected tag id again clears the selection.
     */
    fun selectTag(tagId: Long?) {
        val current = timerState.value
        val nextTagId = if (current.selectedTagId == tagId) null else tagId
        val updated = current.copy(selectedTagId = nextTagId)
        viewModelScope.launch {
            repository.saveActiveTimerState(updated, persistToDisk = true)
        }
    }

    /**
     * Notes are cut to their first 100 characters before saving; anything longer is dropped
     * without notice.
     */
    fun updateSessionNote(note: String) {
        val current = timerState.value
        val updated = current.copy(sessionNote = note.take(100))
        viewModelScope.launch {
            repository.saveActiveTimerState(updated, persistToDisk = true)
        }
    }

    /**
     * Only an idle timer can be resized. Remaining time is reset to the full new length, and both
     * timestamps are cleared so nothing is left from an earlier run.
     */
    fun adjustCurrentDurationMinutes(deltaMinutes: Int) {
        val current = timerState.value
        if (current.runState != TimerRunState.IDLE) return
        
        // The length is kept between 300 s and 10,800 s. For example, 1,500 s with deltaMinutes of
        // -30 gives -300, which is raised to 300.
        val newTotalSec = (current.totalPhaseDurationSec + (deltaMinutes * 60)).coerceIn(300, 3 * 60 * 60)
        val updated = current.copy(
            totalPhaseDurationSec = newTotalSec,
            remainingMillis = newTotalSec * 1000L,
            phaseStartedAtEpochMs = null,
            targetEndEpochMs = null,
        )
        
        viewModelScope.launch {
            repository.saveActiveTimerState(updated, persistToDisk = true)
        }
    }

    /**
     * Each setter clamps its input before saving. Focus is kept within 5 to 120 minutes, so 200 is
     * stored as 120.
     */
    fun updateFocusMinutes(minutes: Int) {
        viewModelScope.launch {
            repository.updateSettings { it.copy(focusMinutes = minutes.coerceIn(5, 120)) }
        }
    }

    /**
     * Short breaks are kept within 1 to 30 minutes, long breaks within 5 to 60, cycles before a
     * long break within 2 to 8, and the daily goal within 1 to 16.
     */
    fun updateShortBreakMinutes(minutes: Int) {
        viewModelScope.launch {
            repository.updateSettings { it.copy(shortBreakMinutes = minutes.coerceIn(1, 30)) }
        }
    }

    fun updateLongBreakMinutes(minutes: Int) {
        viewModelScope.launch {
            repository.updateSettings { it.copy(longBreakMinutes = minutes.coerceIn(5, 60)) }
        }
    }

    fun updateSessionsBeforeLongBreak(count: Int) {
        viewModelScope.launch {
            repository.updateSettings { it.copy(sessionsBeforeLongBreak = count.coerceIn(2, 8)) }
        }
    }

    fun updateDailyGoalSessions(count: Int) {
        viewModelScope.launch {
            repository.updateSettings { it.copy(dailyGoalSessions = count.coerceIn(1, 16)) }
        }
    }

    fun updateAutoStartBreaks(enabled: Boolean) {
        viewModelScope.launch {
            repository.updateSettings { it.copy(autoStartBreaks = enabled) }
        }
    }

    fun updateAutoStartFocus(enabled: Boolean) {
        viewModelScope.launch {
            repository.updateSettings { it.copy(autoStartFocus = enabled) }
        }
    }

    fun updateSoundAndHaptics(enabled: Boolean) {
        viewModelScope.launch {
            repository.updateSettings { it.copy(soundAndHapticsEnabled = enabled) }
        }
    }

    fun updateThemePreference(preference: ThemePreference) {
        viewModelScope.launch {
            repository.updateSettings { it.copy(themePreference = preference) }
        }
    }

    fun updateLanguagePreference(preference: LanguagePreference) {
        viewModelScope.launch {
            repository.updateSettings { it.copy(languagePreference = preference) }
        }
    }

    /**
     * A new tag is selected only when the repository returned one and the timer is awaiting a
     * decision. selectTag then reads the state as it is at that moment.
     */
    fun createTag(name: String, colorHex: Long) {
        viewModelScope.launch {
            val created = repository.createTag(name, colorHex)
            if (created != null && timerState.value.runState == TimerRunState.AWAITING_DECISION) {
                selectTag(created.id)
            }
        }
    }

    fun archiveTag(tagId: Long) {
        viewModelScope.launch {
            repository.archiveTag(tagId)
        }
    }

    fun deleteSession(sessionId: Long) {
        viewModelScope.launch {
            repository.deleteSession(sessionId)
        }
    }

    /**
     * Wakes every 250 ms and reconciles while timerState reads RUNNING. Every 16th tick, which is
     * every 4,000 ms, asks for a disk snapshot.
     */
    internal fun startTickerLoop() {
        tickerJob?.cancel()
        tickerJob = viewModelScope.launch {
            var tickCount = 0
            // A state that leaves RUNNING ends the loop at this check, while cancelling tickerJob
            // ends it at the delay.
            while (isActive && timerState.value.runState == TimerRunState.RUNNING) {
                delay(250)
                tickCount++
                reconcileNow(persistSnapshot = tickCount % 16 == 0)
            }
        }
    }

    /**
     * Does nothing unless the timer is running. The engine call runs synchronously on the current
     * state and time, while the repository work and the notification refresh run in a launched
     * coroutine.
     */
    private fun reconcileNow(persistSnapshot: Boolean) {
        val current = timerState.value
        if (current.runState != TimerRunState.RUNNING) {
            return
        }
        val now = repository.timeProvider.nowEpochMillis()
        val currentSettings = settings.value
        val transition = PomodoroEngine.reconcile(current, currentSettings, now)
        viewModelScope.launch {
            // A completed phase is stored and announced by the helper; other ticks only save, with
            // persistToDisk set to persistSnapshot.
            reconcileNow(transition, currentSettings, persistSnapshot)
            // Refresh the running notification only on snapshot ticks
            if (transition.completedPhaseType == null && persistSnapshot && transition.state.runState == TimerRunState.RUNNING) {
                // Limited to snapshot ticks, so a running timer's notification is rebuilt about
                // every 4,000 ms rather than every 250 ms.
                notificationScheduler.onTimerRunning(
                    state = transition.state,
                    tagName = currentTagName(transition.state.selectedTagId),
                    soundAndHapticsEnabled = currentSettings.soundAndHapticsEnabled,
                )
            }
        }
    }

    /**
     * Returns null for a null id or for an id not found in the current tags list.
     */
    internal fun currentTagName(tagId: Long?): String? {
        if (tagId == null) return null
        return tags.value.firstOrNull { it.id == tagId }?.name
    }
}
