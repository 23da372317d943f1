/*
 * Covers the decision screen shown after a focus is stopped or runs out. The last test drives it
 * by calling PomodoroEngine directly; the others go through the UI. The choices are Take a break,
 * Finish and +5 min, each with an optional quality status. The tests check what is then stored and
 * what state the timer is in.
 */
package dev.mimetix.tempo

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.mimetix.tempo.domain.engine.PomodoroEngine
import dev.mimetix.tempo.domain.model.FocusQualityStatus
import dev.mimetix.tempo.domain.model.PomodoroPhase
import dev.mimetix.tempo.domain.model.SessionStatus
import dev.mimetix.tempo.domain.model.TimerRunState
import dev.mimetix.tempo.domain.model.TimerSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimerDecisionTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val sessions get() = compose.viewModel.repository.sessions.value

    @Test
    fun stopThenTakeABreakWithAStatusStoresTheFocus() {
        compose.startAndStopAFocus()
        compose.onNodeWithText("⚡ Deep flow").performClick()
        compose.onNodeWithText("Take a break").performClick()
        compose.advanceUntil { compose.hasText("Skip to focus") }
        assertTrue(compose.hasText("Short Break"))
        assertEquals(TimerRunState.RUNNING, compose.viewModel.timerState.value.runState)

        val focus = sessions.single()
        assertEquals(PomodoroPhase.FOCUS, focus.phase)
        // Stopped early, the focus is stored as PARTIAL, with the chosen status, once the break
        // begins.
        assertEquals(SessionStatus.PARTIAL, focus.status)
        assertEquals(FocusQualityStatus.DEEP_FLOW, focus.qualityStatus)
    }

    @Test
    fun finishStoresTheFocusWithOrWithoutAStatusAndReturnsToIdle() {
        compose.startAndStopAFocus()
        compose.onNodeWithText("🌀 Distracted").performClick()
        compose.onNodeWithText("Finish").performClick()
        compose.advanceUntil { compose.hasText("START") }
        assertEquals(FocusQualityStatus.DISTRACTED, sessions.single().qualityStatus)

        compose.startAndStopAFocus()
        compose.onNodeWithText("Finish").performClick()
        compose.advanceUntil { compose.hasText("START") }
        assertEquals(2, sessions.size)
        // Sessions read newest first, so this is the second focus, finished without a status.
        assertNull(sessions.first().qualityStatus)
        assertEquals(TimerRunState.IDLE, compose.viewModel.timerState.value.runState)
    }

    @Test
    fun extendRunsTheFocusOnForFiveMinutes() {
        compose.startAndStopAFocus()
        compose.onNodeWithText("+5 min").performClick()
        compose.advanceUntil { compose.hasText("Pause") }
        val state = compose.viewModel.timerState.value
        assertTrue(state.isExtended)
        // Extending makes the phase total 300 s, and nothing is stored while the focus runs on.
        assertEquals(300, state.totalPhaseDurationSec)
        assertTrue(sessions.isEmpty())
    }

    @Test
    fun aFocusThatRunsOutAwaitsTheDecision() {
        compose.useFastForwardAndShortestPhases()
        compose.onNodeWithText("START").performClick()
        compose.advanceUntil { compose.hasText("Take a break") }
        // A focus that ran out is flagged as completed automatically, but it is not stored until a
        // choice is made.
        assertTrue(compose.viewModel.timerState.value.completedAutomatically)
        assertTrue(sessions.isEmpty())

        compose.onNodeWithText("Finish").performClick()
        compose.advanceUntil { sessions.isNotEmpty() }
        assertEquals(SessionStatus.COMPLETED, sessions.single().status)
        // The stored length is the full 5-minute focus, 300 s.
        assertEquals(300, sessions.single().actualDurationSec)
    }

    @Test
    fun aResetAfterTheDecisionLeavesNoTimeForTheNextFocus() {
        val settings = TimerSettings()
        val running = PomodoroEngine.startOrResume(PomodoroEngine.initialState(settings), settings, 1_000L)
        // With default settings, the focus starts at 1 000 ms and stops at 601 000 ms, 600 s in.
        val stopped = PomodoroEngine.stopFocusSessionToDecision(running, settings, 601_000L).state
        // The reset discards that partial focus instead of saving it.
        val reset = PomodoroEngine.resetPhase(stopped, settings, savePartialFocus = false, nowEpochMs = 601_000L).state
        val next = PomodoroEngine.startOrResume(reset, settings, 700_000L)
        // 2 200 000 − 700 000 = 1 500 000 ms, exactly the 1500 s default focus, so reconcile ends
        // the phase.
        val ended = PomodoroEngine.reconcile(next, settings, 2_200_000L).state
        // The finished focus records the full 1500 s, so nothing from the reset focus carries
        // over.
        assertEquals(1500, PomodoroEngine.completeFocusToIdle(ended, settings, 2_200_000L).completedRecord!!.actualDurationSec)
    }
}
