/*
 * Runs a Pomodoro timer as a set of pure transitions over an immutable ActiveTimerState and builds
 * statistics from stored sessions. Each transition takes the current state plus a caller-supplied
 * epoch time and returns either a copied state or an EngineTransitionResult that also carries a
 * CompletedPhaseRecord and the phase that ended. The timer works in virtual milliseconds
 * (remainingMillis) and wall-clock milliseconds (targetEndEpochMs), linked by
 * settings.speedMultiplier. A focus phase that ends goes to AWAITING_DECISION or straight into a
 * break, and completeFocusAndStartBreak or completeFocusToIdle later turn the accumulated seconds
 * into a record. computeStatsSummary and calculateStreaks are separate from the timer and only
 * read session lists.
 */
package dev.mimetix.tempo.domain.engine

import dev.mimetix.tempo.core.time.DurationFormatter
import dev.mimetix.tempo.domain.model.ActiveTimerState
import dev.mimetix.tempo.domain.model.DailyFocusBucket
import dev.mimetix.tempo.domain.model.FocusSession
import dev.mimetix.tempo.domain.model.PomodoroPhase
import dev.mimetix.tempo.domain.model.SessionStatus
import dev.mimetix.tempo.domain.model.StatsSummary
import dev.mimetix.tempo.domain.model.Tag
import dev.mimetix.tempo.domain.model.TagFocusBreakdown
import dev.mimetix.tempo.domain.model.TimerRunState
import dev.mimetix.tempo.domain.model.TimerSettings
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus

/**
 * Holds no state and never reads a clock; every time value comes from nowEpochMs, so callers
 * decide when reconcile runs and tests can pass fixed times.
 */
object PomodoroEngine {

    /**
     * Builds an idle focus phase with the full configured focus length and no wall-clock anchors.
     * For a 1500-second focus, remainingMillis starts at 1,500,000.
     */
    fun initialState(settings: TimerSettings, selectedTagId: Long? = null, sessionNote: String = ""): ActiveTimerState {
        val focusSeconds = settings.durationSecondsFor(PomodoroPhase.FOCUS)
        return ActiveTimerState(
            phase = PomodoroPhase.FOCUS,
            runState = TimerRunState.IDLE,
            completedFocusInCycle = 0,
            totalPhaseDurationSec = focusSeconds,
            remainingMillis = focusSeconds * 1000L,
            phaseStartedAtEpochMs = null,
            targetEndEpochMs = null,
            selectedTagId = selectedTagId,
            sessionNote = sessionNote,
            selectedQualityStatus = null,
            isExtended = false,
            sessionAccumulatedSec = 0,
            completedAutomatically = false
        )
    }

    /**
     * Uses a default-constructed TimerSettings, so the default speed multiplier applies rather
     * than the user's.
     */
    fun startOrResume(state: ActiveTimerState, nowEpochMs: Long): ActiveTimerState {
        return startOrResume(state, TimerSettings(), nowEpochMs)
    }

    fun startOrResume(state: ActiveTimerState, settings: TimerSettings, nowEpochMs: Long): ActiveTimerState {
        // Starting a timer that is already running returns it unchanged, so the existing target
        // end is not pushed back.
        if (state.runState == TimerRunState.RUNNING) return state
        // The floor of 1000 ms keeps a zero or negative remainder from producing a target that is
        // already in the past.
        val remaining = state.remainingMillis.coerceAtLeast(1_000L)
        // Remaining time is virtual; the wall-clock target is shortened by the speed multiplier.
        val simulatedRealMs = (remaining / settings.speedMultiplier).coerceAtLeast(100L)
        return state.copy(
            runState = TimerRunState.RUNNING,
            remainingMillis = remaining,
            phaseStartedAtEpochMs = state.phaseStartedAtEpochMs ?: nowEpochMs,
            targetEndEpochMs = nowEpochMs + simulatedRealMs
        )
    }

    /**
     * Uses a default-constructed TimerSettings, so the default speed multiplier applies rather
     * than the user's.
     */
    fun pause(state: ActiveTimerState, nowEpochMs: Long): ActiveTimerState {
        return pause(state, TimerSettings(), nowEpochMs)
    }

    fun pause(state: ActiveTimerState, settings: TimerSettings, nowEpochMs: Long): ActiveTimerState {
        // Pausing anything other than a running timer is a no-op.
        if (state.runState != TimerRunState.RUNNING) return state
        // Without a stored target, it treats the phase as if it were started now, so
        // remainingMillis stays roughly the same.
        val targetEndEpochMs = state.targetEndEpochMs ?: (nowEpochMs + state.remainingMillis / settings.speedMultiplier)
        val remainingRealMs = (targetEndEpochMs - nowEpochMs).coerceAtLeast(0L)
        // Converts the real time left back to virtual time. Because the earlier division
        // truncated, this can be a few milliseconds off the starting value.
        val derivedVirtualMs = remainingRealMs * settings.speedMultiplier
        return state.copy(
            runState = TimerRunState.PAUSED,
            remainingMillis = derivedVirtualMs,
            targetEndEpochMs = null
        )
    }

    /**
     * Meant to be called periodically while the timer runs. It either refreshes remainingMillis
     * or, once the target end has passed, ends the phase.
     */
    fun reconcile(
        state: ActiveTimerState,
        settings: TimerSettings,
        nowEpochMs: Long
    ): EngineTransitionResult {
        // Idle, paused, broken and awaiting states have no clock to follow, so they are returned
        // as they are with no record.
        if (state.runState != TimerRunState.RUNNING) {
            return EngineTransitionResult(state)
        }

        val targetEndEpochMs = state.targetEndEpochMs ?: (nowEpochMs + state.remainingMillis / settings.speedMultiplier)
        val remainingRealMs = targetEndEpochMs - nowEpochMs
        // Not clamped, so this is zero or negative once the target end has passed, and that
        // triggers the completion branch below.
        val derivedVirtualMs = remainingRealMs * settings.speedMultiplier

        if (derivedVirtualMs > 0L) {
            return EngineTransitionResult(state.copy(remainingMillis = derivedVirtualMs))
        }

        if (state.phase == PomodoroPhase.FOCUS) {
            // Adds the whole planned phase to time already banked. After a 1500 s focus was
            // stopped and then extended by 300 s, the total is 1800 s.
            val totalAccumulated = state.sessionAccumulatedSec + state.totalPhaseDurationSec
            if (settings.autoStartBreaks) {
                // completedAutomatically = true tells the completion methods that the phase ran
                // out rather than being stopped.
                val finishedFocusState = state.copy(
                    totalPhaseDurationSec = totalAccumulated,
                    remainingMillis = 0L,
                    targetEndEpochMs = null,
                    sessionAccumulatedSec = totalAccumulated,
                    completedAutomatically = true
                )
                // The break starts at nowEpochMs rather than at the missed target end, so a late
                // reconcile shifts the break later.
                return completeFocusAndStartBreak(finishedFocusState, settings, nowEpochMs)
            } else {
                // When breaks do not start on their own, no record is made yet; the state waits in
                // AWAITING_DECISION, and a later completion call records the session.
                val finishedState = state.copy(
                    runState = TimerRunState.AWAITING_DECISION,
                    totalPhaseDurationSec = totalAccumulated,
                    remainingMillis = 0L,
                    targetEndEpochMs = null,
                    sessionAccumulatedSec = totalAccumulated,
                    completedAutomatically = true
                )
                return EngineTransitionResult(finishedState, completedPhaseType = PomodoroPhase.FOCUS)
            }
        } else {
            // A break that runs out is recorded as fully done, with actual duration equal to
            // planned, and carries no tag or note.
            val plannedDuration = state.totalPhaseDurationSec
            val record = CompletedPhaseRecord(
                phase = state.phase,
                plannedDurationSec = plannedDuration,
                actualDurationSec = plannedDuration,
                startedAtEpochMs = state.phaseStartedAtEpochMs ?: (nowEpochMs - plannedDuration * 1000L),
                completedAtEpochMs = nowEpochMs,
                tagId = null,
                quickNote = "",
                status = SessionStatus.COMPLETED
            )
            // The focus count restarts only after a long break; a short break keeps the count.
            val nextCycle = if (state.phase == PomodoroPhase.LONG_BREAK) 0 else state.completedFocusInCycle
            val nextFocusSeconds = settings.durationSecondsFor(PomodoroPhase.FOCUS)
            val nextFocusMillis = nextFocusSeconds * 1000L

            val nextState = if (settings.autoStartFocus) {
                val simulatedRealMs = nextFocusMillis / settings.speedMultiplier
                state.copy(
                    phase = PomodoroPhase.FOCUS,
                    runState = TimerRunState.RUNNING,
                    completedFocusInCycle = nextCycle,
                    totalPhaseDurationSec = nextFocusSeconds,
                    remainingMillis = nextFocusMillis,
                    phaseStartedAtEpochMs = nowEpochMs,
                    targetEndEpochMs = nowEpochMs + simulatedRealMs,
                    selectedTagId = null,
                    sessionNote = "",
                    selectedQualityStatus = null,
                    isExtended = false,
                    sessionAccumulatedSec = 0,
                    completedAutomatically = false
                )
            } else {
                // The break phase is kept, remaining time is zeroed, and the next step is left to
                // the caller.
                state.copy(
                    phase = state.phase,
                    runState = TimerRunState.AWAITING_DECISION,
                    completedFocusInCycle = nextCycle,
                    remainingMillis = 0L,
                    targetEndEpochMs = null,
                    completedAutomatically = true
                )
            }
            return EngineTransitionResult(nextState, record, completedPhaseType = state.phase)
        }
    }

    /**
     * Uses a default-constructed TimerSettings, so the default speed multiplier applies rather
     * than the user's.
     */
    fun extendFocusSession(state: ActiveTimerState, extraMinutes: Int, nowEpochMs: Long): ActiveTimerState {
        return extendFocusSession(state, extraMinutes, TimerSettings(), nowEpochMs)
    }

    fun extendFocusSession(state: ActiveTimerState, extraMinutes: Int, settings: TimerSettings, nowEpochMs: Long): ActiveTimerState {
        // Clamps the request to 1–60 minutes; 90 becomes 60, which is 3600 s, and 0 becomes 1,
        // which is 60 s.
        val extraSeconds = extraMinutes.coerceIn(1, 60) * 60
        val extraMillis = extraSeconds * 1000L
        val simulatedRealMillisExtra = extraMillis / settings.speedMultiplier

        return state.copy(
            phase = PomodoroPhase.FOCUS,
            runState = TimerRunState.RUNNING,
            totalPhaseDurationSec = extraSeconds,
            remainingMillis = extraMillis,
            phaseStartedAtEpochMs = nowEpochMs,
            targetEndEpochMs = nowEpochMs + simulatedRealMillisExtra,
            isExtended = true,
            completedAutomatically = false
        )
    }

    /**
     * Ends focus early without recording anything. The accumulated seconds are left for
     * completeFocusAndStartBreak or completeFocusToIdle. Any non-focus phase is passed to
     * stopBreakToIdle.
     */
    fun stopFocusSessionToDecision(state: ActiveTimerState, settings: TimerSettings, nowEpochMs: Long): EngineTransitionResult {
        if (state.phase != PomodoroPhase.FOCUS) {
            return stopBreakToIdle(state, settings, nowEpochMs)
        }

        val elapsed = if (state.runState == TimerRunState.RUNNING) {
            val endMs = state.targetEndEpochMs ?: (nowEpochMs + state.remainingMillis / settings.speedMultiplier)
            val remainingRealMs = (endMs - nowEpochMs).coerceAtLeast(0L)
            val remainingVirtualMs = remainingRealMs * settings.speedMultiplier
            // Rounds the remaining seconds up. With 1500 s planned and 600,001 virtual ms left,
            // that is 601 s left and 899 s elapsed.
            val remainingSec = ((remainingVirtualMs + 999L) / 1000L).toInt()
            (state.totalPhaseDurationSec - remainingSec).coerceAtLeast(0)
        } else {
            state.elapsedSeconds
        }

        // Adds earlier banked focus, such as the main session before an extension.
        val elapsedSeconds = state.sessionAccumulatedSec + elapsed

        return EngineTransitionResult(
            state = state.copy(
                runState = TimerRunState.AWAITING_DECISION,
                totalPhaseDurationSec = elapsedSeconds.coerceAtLeast(1),
                remainingMillis = 0L,
                targetEndEpochMs = null,
                sessionAccumulatedSec = elapsedSeconds.coerceAtLeast(1),
                completedAutomatically = false
            )
        )
    }

    /**
     * Records the finished focus, then starts a short or long break running at once and clears the
     * per-session tag, note and quality choice.
     */
    fun completeFocusAndStartBreak(state: ActiveTimerState, settings: TimerSettings, nowEpochMs: Long): EngineTransitionResult {
        // A zero accumulated value means the focus was never banked, so the state's own elapsed
        // seconds are used instead.
        val focusSeconds = state.sessionAccumulatedSec.takeIf { it > 0 } ?: state.elapsedSeconds
        
        val actualSeconds = focusSeconds.coerceAtLeast(1)
        val startedAt = state.phaseStartedAtEpochMs ?: (nowEpochMs - actualSeconds * 1000L)

        val plannedSec = settings.durationSecondsFor(PomodoroPhase.FOCUS)
        // Compares against the configured focus length, not the state's phase total, so an
        // extended session counts as COMPLETED once its combined time reaches that length.
        val status = if (actualSeconds >= plannedSec) SessionStatus.COMPLETED else SessionStatus.PARTIAL

        val record = CompletedPhaseRecord(
            phase = PomodoroPhase.FOCUS,
            plannedDurationSec = plannedSec,
            actualDurationSec = actualSeconds,
            startedAtEpochMs = startedAt,
            completedAtEpochMs = nowEpochMs,
            tagId = state.selectedTagId,
            quickNote = state.sessionNote.trim(),
            status = status,
            selfQualityStatus = state.selectedQualityStatus
        )

        val nextCycle = state.completedFocusInCycle + 1
        // A floor of 1 guards against a zero or negative setting; with a threshold of 1, every
        // break is long.
        val threshold = settings.sessionsBeforeLongBreak.coerceAtLeast(1)
        // With 4 sessions before a long break and 3 already done, nextCycle is 4, so a long break
        // follows. The count resets to 0 when that long break ends or is skipped.
        val isLongBreak = nextCycle >= threshold
        
        val breakPhase = if (isLongBreak) PomodoroPhase.LONG_BREAK else PomodoroPhase.SHORT_BREAK
        val breakSeconds = settings.durationSecondsFor(breakPhase)
        val breakMillis = breakSeconds * 1000L
        val simulatedRealMs = breakMillis / settings.speedMultiplier

        val nextState = state.copy(
            phase = breakPhase,
            runState = TimerRunState.RUNNING,
            completedFocusInCycle = nextCycle,
            totalPhaseDurationSec = breakSeconds,
            remainingMillis = breakMillis,
            phaseStartedAtEpochMs = nowEpochMs,
            targetEndEpochMs = nowEpochMs + simulatedRealMs,
            selectedTagId = null,
            sessionNote = "",
            selectedQualityStatus = null,
            isExtended = false,
            sessionAccumulatedSec = 0,
            completedAutomatically = false
        )

        return EngineTransitionResult(nextState, record, completedPhaseType = PomodoroPhase.FOCUS)
    }

    /**
     * Records the focus the same way as completeFocusAndStartBreak, but returns to an idle focus
     * phase instead of starting a break.
     */
    fun completeFocusToIdle(state: ActiveTimerState, settings: TimerSettings, nowEpochMs: Long): EngineTransitionResult {
        val focusSeconds = state.sessionAccumulatedSec.takeIf { it > 0 } ?: state.elapsedSeconds
        
        val actualSeconds = focusSeconds.coerceAtLeast(1)
        val startedAt = state.phaseStartedAtEpochMs ?: (nowEpochMs - actualSeconds * 1000L)

        val plannedSec = settings.durationSecondsFor(PomodoroPhase.FOCUS)
        val status = if (actualSeconds >= plannedSec) SessionStatus.COMPLETED else SessionStatus.PARTIAL

        val record = CompletedPhaseRecord(
            phase = PomodoroPhase.FOCUS,
            plannedDurationSec = plannedSec,
            actualDurationSec = actualSeconds,
            startedAtEpochMs = startedAt,
            completedAtEpochMs = nowEpochMs,
            tagId = state.selectedTagId,
            quickNote = state.sessionNote.trim(),
            status = status,
            selfQualityStatus = state.selectedQualityStatus
        )

        // A session that ran out advances the cycle and wraps modulo the threshold. With a
        // threshold of 4, a count of 1 becomes 2 and a count of 3 becomes 0. A session stopped by
        // hand resets the count to 0.
        val nextCycle = if (state.completedAutomatically) {
            (state.completedFocusInCycle + 1) % settings.sessionsBeforeLongBreak.coerceAtLeast(1)
        } else {
            0
        }
        val nextFocusSeconds = settings.durationSecondsFor(PomodoroPhase.FOCUS)

        val nextState = state.copy(
            phase = PomodoroPhase.FOCUS,
            runState = TimerRunState.IDLE,
            completedFocusInCycle = nextCycle,
            totalPhaseDurationSec = nextFocusSeconds,
            remainingMillis = nextFocusSeconds * 1000L,
            phaseStartedAtEpochMs = null,
            targetEndEpochMs = null,
            selectedTagId = null,
            sessionNote = "",
            selectedQualityStatus = null,
            isExtended = false,
            sessionAccumulatedSec = 0,
            completedAutomatically = false
        )

        return EngineTransitionResult(nextState, record, completedPhaseType = PomodoroPhase.FOCUS)
    }

    /**
     * Starts focus straight away, for example from a break waiting in AWAITING_DECISION. It makes
     * no record, since reconcile already recorded the break.
     */
    fun startNextFocusSession(state: ActiveTimerState, settings: TimerSettings, nowEpochMs: Long): ActiveTimerState {
        val nextCycle = if (state.phase == PomodoroPhase.LONG_BREAK) 0 else state.completedFocusInCycle
        val nextFocusSeconds = settings.durationSecondsFor(PomodoroPhase.FOCUS)
        val nextFocusMillis = nextFocusSeconds * 1000L
        val simulatedRealMs = nextFocusMillis / settings.speedMultiplier

        return state.copy(
            phase = PomodoroPhase.FOCUS,
            runState = TimerRunState.RUNNING,
            completedFocusInCycle = nextCycle,
            totalPhaseDurationSec = nextFocusSeconds,
            remainingMillis = nextFocusMillis,
            phaseStartedAtEpochMs = nowEpochMs,
            targetEndEpochMs = nowEpochMs + simulatedRealMs,
            selectedTagId = null,
            sessionNote = "",
            selectedQualityStatus = null,
            isExtended = false,
            sessionAccumulatedSec = 0,
            completedAutomatically = false
        )
    }

    /**
     * Ends a break early, records the part that was taken, and starts a running focus phase in the
     * same step.
     */
    fun skipBreakToFocus(state: ActiveTimerState, settings: TimerSettings, nowEpochMs: Long): EngineTransitionResult {
        // The end-time path is used only when a target exists and a real clock was given. A paused
        // break has no target and falls back to elapsedSeconds.
        val elapsedSeconds = if (state.targetEndEpochMs != null && nowEpochMs > 0L) {
            val remainingRealMs = (state.targetEndEpochMs - nowEpochMs).coerceAtLeast(0L)
            val remainingVirtualMs = remainingRealMs * settings.speedMultiplier
            val remainingSec = ((remainingVirtualMs + 999L) / 1000L).toInt()
            (state.totalPhaseDurationSec - remainingSec).coerceAtLeast(1)
        } else {
            state.elapsedSeconds.coerceAtLeast(1)
        }
        val startedAt = state.phaseStartedAtEpochMs ?: (nowEpochMs - elapsedSeconds * 1000L)

        val record = CompletedPhaseRecord(
            phase = state.phase,
            plannedDurationSec = state.totalPhaseDurationSec,
            actualDurationSec = elapsedSeconds,
            startedAtEpochMs = startedAt,
            completedAtEpochMs = nowEpochMs,
            tagId = null,
            quickNote = "",
            status = if (elapsedSeconds >= state.totalPhaseDurationSec) SessionStatus.COMPLETED else SessionStatus.PARTIAL
        )

        // Skipping a long break starts a new cycle; skipping a short break keeps the count.
        val nextCycle = if (state.phase == PomodoroPhase.LONG_BREAK) 0 else state.completedFocusInCycle
        val nextFocusSeconds = settings.durationSecondsFor(PomodoroPhase.FOCUS)
        val nextFocusMillis = nextFocusSeconds * 1000L
        val simulatedRealMs = nextFocusMillis / settings.speedMultiplier

        val nextState = state.copy(
            phase = PomodoroPhase.FOCUS,
            runState = TimerRunState.RUNNING,
            completedFocusInCycle = nextCycle,
            totalPhaseDurationSec = nextFocusSeconds,
            remainingMillis = nextFocusMillis,
            phaseStartedAtEpochMs = nowEpochMs,
            targetEndEpochMs = nowEpochMs + simulatedRealMs,
            selectedTagId = null,
            sessionNote = "",
            selectedQualityStatus = null,
            isExtended = false,
            sessionAccumulatedSec = 0,
            completedAutomatically = false
        )

        return EngineTransitionResult(nextState, record, completedPhaseType = state.phase)
    }

    /**
     * Returns to idle focus and resets the cycle count to 0. A record is made only when the phase
     * was running. It is also reached for non-focus phases from stopFocusSessionToDecision and
     * skipPhase.
     */
    fun stopBreakToIdle(state: ActiveTimerState, settings: TimerSettings, nowEpochMs: Long = 0L): EngineTransitionResult {
        val resetSeconds = settings.durationSecondsFor(PomodoroPhase.FOCUS)
        var record: CompletedPhaseRecord? = null

        if (state.runState == TimerRunState.RUNNING) {
            // A nowEpochMs of 0, the default, skips the end-time calculation and uses
            // elapsedSeconds.
            val elapsedSeconds = if (state.targetEndEpochMs != null && nowEpochMs > 0L) {
                val remainingRealMs = (state.targetEndEpochMs - nowEpochMs).coerceAtLeast(0L)
                val remainingVirtualMs = remainingRealMs * settings.speedMultiplier
                val remainingSec = ((remainingVirtualMs + 999L) / 1000L).toInt()
                (state.totalPhaseDurationSec - remainingSec).coerceAtLeast(1)
            } else {
                state.elapsedSeconds.coerceAtLeast(1)
            }
            // A zero timestamp means the caller supplied no clock.
            val startedAt = state.phaseStartedAtEpochMs
                ?: (if (nowEpochMs > 0L) nowEpochMs - elapsedSeconds * 1000L else 0L)

            record = CompletedPhaseRecord(
                phase = state.phase,
                plannedDurationSec = state.totalPhaseDurationSec,
                actualDurationSec = elapsedSeconds,
                startedAtEpochMs = startedAt,
                completedAtEpochMs = if (nowEpochMs > 0L) nowEpochMs else startedAt + elapsedSeconds * 1000L,
                tagId = null,
                quickNote = "",
                status = if (elapsedSeconds >= state.totalPhaseDurationSec) SessionStatus.COMPLETED else SessionStatus.PARTIAL
            )
        }

        val nextState = state.copy(
            phase = PomodoroPhase.FOCUS,
            runState = TimerRunState.IDLE,
            completedFocusInCycle = 0,
            totalPhaseDurationSec = resetSeconds,
            remainingMillis = resetSeconds * 1000L,
            phaseStartedAtEpochMs = null,
            targetEndEpochMs = null,
            selectedTagId = null,
            sessionNote = "",
            selectedQualityStatus = null,
            isExtended = false,
            sessionAccumulatedSec = 0,
            completedAutomatically = false
        )

        // completedPhaseType is null exactly when no record was made, for example when stopping a
        // paused break.
        return EngineTransitionResult(nextState, record, completedPhaseType = record?.let { state.phase })
    }

    /**
     * Marks a focus session as broken without recording it. The tag, note and start time stay on
     * the state until acknowledgeBrokenSession clears them. Breaks are not affected.
     */
    fun breakFocusOnAppSwitch(state: ActiveTimerState): ActiveTimerState {
        if (state.phase != PomodoroPhase.FOCUS) return state
        return state.copy(
            runState = TimerRunState.BROKEN,
            remainingMillis = 0L,
            targetEndEpochMs = null,
            completedAutomatically = false
        )
    }

    /**
     * Clears a broken session back to an idle full-length focus. completedFocusInCycle is left
     * unchanged.
     */
    fun acknowledgeBrokenSession(state: ActiveTimerState, settings: TimerSettings): ActiveTimerState {
        val defaultFocusSec = settings.durationSecondsFor(PomodoroPhase.FOCUS)
        return state.copy(
            phase = PomodoroPhase.FOCUS,
            runState = TimerRunState.IDLE,
            remainingMillis = defaultFocusSec * 1000L,
            totalPhaseDurationSec = defaultFocusSec,
            phaseStartedAtEpochMs = null,
            targetEndEpochMs = null,
            selectedTagId = null,
            sessionNote = "",
            selectedQualityStatus = null,
            isExtended = false,
            sessionAccumulatedSec = 0,
            completedAutomatically = false
        )
    }

    /**
     * Focus goes to the decision state with no record, while a break ends in idle and may be
     * recorded.
     */
    fun skipPhase(state: ActiveTimerState, settings: TimerSettings, nowEpochMs: Long): EngineTransitionResult {
        return if (state.phase == PomodoroPhase.FOCUS) {
            stopFocusSessionToDecision(state, settings, nowEpochMs)
        } else {
            stopBreakToIdle(state, settings, nowEpochMs)
        }
    }

    /**
     * Returns the current phase to an idle focus phase, and may first save the unfinished focus as
     * PARTIAL.
     */
    fun resetPhase(
        state: ActiveTimerState,
        settings: TimerSettings,
        savePartialFocus: Boolean,
        nowEpochMs: Long
    ): EngineTransitionResult {
        val elapsedSeconds = state.elapsedSeconds

        // A partial save needs the flag, a focus phase and at least 60 elapsed seconds; 59 seconds
        // records nothing. The earlier banked sessionAccumulatedSec is not included in this
        // record.
        val record = if (savePartialFocus && state.phase == PomodoroPhase.FOCUS && elapsedSeconds >= 60) {
            CompletedPhaseRecord(
                phase = PomodoroPhase.FOCUS,
                plannedDurationSec = state.totalPhaseDurationSec,
                actualDurationSec = elapsedSeconds,
                startedAtEpochMs = state.phaseStartedAtEpochMs ?: (nowEpochMs - elapsedSeconds * 1000L),
                completedAtEpochMs = nowEpochMs,
                tagId = state.selectedTagId,
                quickNote = state.sessionNote.trim(),
                status = SessionStatus.PARTIAL,
                selfQualityStatus = state.selectedQualityStatus
            )
        } else {
            null
        }

        val resetSeconds = settings.durationSecondsFor(PomodoroPhase.FOCUS)
        // completedFocusInCycle and completedAutomatically are not changed here, unlike
        // stopBreakToIdle; accumulated focus time is cleared so the next focus starts from zero.
        val nextState = state.copy(
            phase = PomodoroPhase.FOCUS,
            runState = TimerRunState.IDLE,
            totalPhaseDurationSec = resetSeconds,
            remainingMillis = resetSeconds * 1000L,
            phaseStartedAtEpochMs = null,
            targetEndEpochMs = null,
            selectedTagId = null,
            sessionNote = "",
            selectedQualityStatus = null,
            isExtended = false,
            sessionAccumulatedSec = 0
        )

        // completedPhaseType is left at its default even when a partial record is returned.
        return EngineTransitionResult(nextState, record)
    }

    /**
     * Switches the displayed phase while idle, without recording anything, and loads the
     * configured duration for the chosen phase.
     */
    fun selectPhase(
        state: ActiveTimerState,
        targetPhase: PomodoroPhase,
        settings: TimerSettings
    ): ActiveTimerState {
        // Choosing the current phase while already idle keeps the state as it is, including any
        // custom remaining time.
        if (state.phase == targetPhase && state.runState == TimerRunState.IDLE) {
            return state
        }

        val customMillis = settings.durationSecondsFor(targetPhase) * 1000L
        // Only moving from a long break to focus starts a new cycle, which matches the automatic
        // transitions.
        val nextCycle = if (state.phase == PomodoroPhase.LONG_BREAK && targetPhase == PomodoroPhase.FOCUS) {
            0
        } else {
            state.completedFocusInCycle
        }

        return state.copy(
            phase = targetPhase,
            runState = TimerRunState.IDLE,
            completedFocusInCycle = nextCycle,
            remainingMillis = customMillis,
            totalPhaseDurationSec = settings.durationSecondsFor(targetPhase),
            phaseStartedAtEpochMs = null,
            targetEndEpochMs = null,
            selectedQualityStatus = null,
            isExtended = false,
            sessionAccumulatedSec = state.sessionAccumulatedSec,
            completedAutomatically = state.completedAutomatically,
            selectedTagId = state.selectedTagId,
            sessionNote = state.sessionNote
        )
    }

    /**
     * New durations apply at once only to an idle timer; running, paused, broken or awaiting
     * states keep their current phase lengths.
     */
    fun applySettingsUpdate(
        state: ActiveTimerState,
        newSettings: TimerSettings
    ): ActiveTimerState {
        if (state.runState != TimerRunState.IDLE) {
            return state
        }
        val newTotal = newSettings.durationSecondsFor(state.phase)
        return state.copy(
            totalPhaseDurationSec = newTotal,
            remainingMillis = newTotal * 1000L
        )
    }

    /**
     * Builds the stats screen data from all stored sessions in one pass over the filtered focus
     * list.
     */
    fun computeStatsSummary(
        sessions: List<FocusSession>,
        tags: List<Tag>,
        todayDate: LocalDate,
        dailyGoalSessions: Int
    ): StatsSummary {
        // Only focus sessions with positive duration count, and PARTIAL counts as well as
        // COMPLETED. Time totals therefore include partial sessions, while the session counts
        // below include only COMPLETED ones.
        val completedFocusSessions = sessions.filter {
            it.phase == PomodoroPhase.FOCUS &&
                (it.status == SessionStatus.COMPLETED || it.status == SessionStatus.PARTIAL) &&
                it.actualDurationSec > 0
        }
        val byDate = completedFocusSessions.groupBy { it.localDate }

        val todaySessions = byDate[todayDate].orEmpty()
        val todayFocusSeconds = todaySessions.sumOf { it.actualDurationSec }
        val todayCompletedFocusSessions = todaySessions.count { it.status == SessionStatus.COMPLETED }

        // Weekly totals are summed from these buckets, so only sessions whose localDate is among
        // the returned dates are counted.
        val last7Dates = DurationFormatter.previousDays(todayDate, 7)
        val last7Buckets = last7Dates.map { date ->
            val daySessions = byDate[date].orEmpty()
            DailyFocusBucket(
                date = date,
                focusSeconds = daySessions.sumOf { it.actualDurationSec },
                completedFocusSessions = daySessions.count { it.status == SessionStatus.COMPLETED }
            )
        }
        val weeklyFocusSeconds = last7Buckets.sumOf { it.focusSeconds }
        val weeklyCompletedFocusSessions = last7Buckets.sumOf { it.completedFocusSessions }

        // Every date left after the filter has positive time, so this keeps each date that has at
        // least one counted session.
        val activeDates = byDate.filterValues { daySessions ->
            daySessions.sumOf { it.actualDurationSec } > 0
        }.keys
        val (currentStreakDays, bestStreakDays) = calculateStreaks(activeDates, todayDate)

        // Tag breakdown covers the last 7 days, or all sessions when that week is empty.
        val last7DateSet = last7Dates.toSet()
        // With no sessions on those dates, the breakdown falls back to the whole history, so the
        // tag chart is never empty while any focus history exists.
        val weeklySessions = if (completedFocusSessions.any { it.localDate in last7DateSet }) {
            completedFocusSessions.filter { it.localDate in last7DateSet }
        } else {
            completedFocusSessions
        }

        // A floor of 1 avoids division by zero when there are no sessions; in that case the
        // breakdown is simply empty.
        val totalFocusForTags = weeklySessions.sumOf { it.actualDurationSec }.coerceAtLeast(1)
        val tagById = tags.associateBy { it.id }
        // Sessions with a null tagId form a single group. Name and color come from the current tag
        // if it still exists, then from the values stored on the session, then from fixed
        // fallbacks.
        val tagBreakdown = weeklySessions
            .groupBy { it.tagId }
            .map { (tagId, groupedSessions) ->
                val tag = tagId?.let(tagById::get)
                val totalSeconds = groupedSessions.sumOf { it.actualDurationSec }
                TagFocusBreakdown(
                    tagId = tagId,
                    tagName = tag?.name ?: groupedSessions.firstOrNull()?.tagName ?: "Untagged",
                    tagColorHex = tag?.colorHex ?: groupedSessions.firstOrNull()?.tagColorHex ?: 0xFF78909C,
                    totalFocusSeconds = totalSeconds,
                    sessionCount = groupedSessions.size,
                    shareFraction = (totalSeconds.toFloat() / totalFocusForTags.toFloat()).coerceIn(0f, 1f)
                )
            }
            .sortedByDescending { it.totalFocusSeconds }

        // Breaks are counted from the unfiltered list, so zero-length breaks from today also count
        // if their status is COMPLETED or PARTIAL.
        val completedBreaksToday = sessions.count {
            (it.phase == PomodoroPhase.SHORT_BREAK || it.phase == PomodoroPhase.LONG_BREAK) &&
                it.localDate == todayDate &&
                (it.status == SessionStatus.COMPLETED || it.status == SessionStatus.PARTIAL)
        }

        return StatsSummary(
            todayDate = todayDate,
            todayFocusSeconds = todayFocusSeconds,
            todayCompletedSessions = todayCompletedFocusSessions,
            dailyGoalSessions = dailyGoalSessions,
            weeklyFocusSeconds = weeklyFocusSeconds,
            weeklyCompletedSessions = weeklyCompletedFocusSessions,
            currentStreakDays = currentStreakDays,
            bestStreakDays = bestStreakDays,
            last7Days = last7Buckets,
            tagBreakdown = tagBreakdown,
            recentSessions = completedFocusSessions.sortedByDescending { it.completedAtEpochMs }.take(20),
            todayCompletedBreaks = completedBreaksToday
        )
    }

    /**
     * Returns the current streak and the best streak, in that order. The best streak comes from
     * one scan over the sorted dates; the current streak is found by walking back from today or
     * yesterday.
     */
    fun calculateStreaks(activeDates: Set<LocalDate>, todayDate: LocalDate): Pair<Int, Int> {
        if (activeDates.isEmpty()) return 0 to 0

        val sorted = activeDates.sorted()
        // Any non-empty set has a best run of at least 1, because the loop only raises best on a
        // consecutive day.
        var best = 1
        var run = 1

        for (index in 1 until sorted.size) {
            val previous = sorted[index - 1]
            val current = sorted[index]
            // For active days 1, 2, 3 and 5, the run reaches 3 at day 3 and resets to 1 at day 5,
            // so best is 3.
            if (DurationFormatter.nextDay(previous) == current) {
                run += 1
                best = maxOf(best, run)
            } else if (previous != current) {
                run = 1
            }
        }

        // The current streak may end yesterday when nothing has been logged today yet.
        val yesterday = todayDate.minus(DatePeriod(days = 1))
        // With no activity today or yesterday, the anchor is null and the current streak is 0.
        val anchor = when {
            activeDates.contains(todayDate) -> todayDate
            activeDates.contains(yesterday) -> yesterday
            else -> null
        }

        var current = 0
        var cursor = anchor
        // Counts consecutive active days backwards from the anchor. If today is empty but
        // yesterday and the day before are active, the result is 2.
        while (cursor != null && activeDates.contains(cursor)) {
            current += 1
            cursor = cursor.minus(DatePeriod(days = 1))
        }

        return current to best
    }
}
