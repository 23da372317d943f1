/*
 * Walks through break phases from the UI and checks the phase, the run state and the stored
 * sessions that the view model exposes. focusThenBreak stops a fresh focus and starts a short
 * break. The stored list reads newest first, so a break recorded after a focus comes before it.
 */
package dev.mimetix.tempo

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.mimetix.tempo.domain.model.PomodoroPhase
import dev.mimetix.tempo.domain.model.SessionStatus
import dev.mimetix.tempo.domain.model.TimerRunState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BreakSessionTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val state get() = compose.viewModel.timerState.value
    private val sessions get() = compose.viewModel.repository.sessions.value

    private fun focusThenBreak() {
        compose.startAndStopAFocus()
        compose.onNodeWithText("Take a break").performClick()
        // Waiting for the break's Skip control makes sure the break is on screen before the test
        // acts on it.
        compose.advanceUntil { compose.hasText("Skip to focus") }
    }

    @Test
    fun skipStoresTheBreakAndStartsTheNextFocus() {
        focusThenBreak()
        compose.onNodeWithText("Skip to focus").performClick()
        compose.advanceUntil { compose.hasText("Pause") }
        assertEquals(PomodoroPhase.FOCUS, state.phase)
        // Newest first: the skipped break, then the focus stopped in focusThenBreak. The new focus
        // is running and not yet stored.
        assertEquals(listOf(PomodoroPhase.SHORT_BREAK, PomodoroPhase.FOCUS), sessions.map { it.phase })
    }

    @Test
    fun stopEndsTheBreakAtTheIdleDesk() {
        focusThenBreak()
        compose.onNodeWithText("Stop").performClick()
        compose.advanceUntil { compose.hasText("START") }
        // Stopping the break leaves the cycle count at zero, and the break is still stored.
        assertEquals(0, state.completedFocusInCycle)
        assertEquals(PomodoroPhase.SHORT_BREAK, sessions.first().phase)
    }

    @Test
    fun aBreakThatRanOutOffersTheNextFocus() {
        compose.useFastForwardAndShortestPhases()
        focusThenBreak()
        // In 60x mode the 1-minute break runs out in about a second, and the desk then offers the
        // next focus instead of starting it.
        compose.advanceUntil { compose.hasText("Start next focus") }
        assertEquals(SessionStatus.COMPLETED, sessions.first { it.phase == PomodoroPhase.SHORT_BREAK }.status)

        compose.onNodeWithText("Start next focus").performClick()
        compose.advanceUntil { compose.hasText("Pause") }
        assertEquals(PomodoroPhase.FOCUS, state.phase)
        assertEquals(TimerRunState.RUNNING, state.runState)
    }

    @Test
    fun aLongBreakFollowsSessionsBeforeLongBreakFocuses() {
        // Two presses lower the number of focuses needed before a long break, so the second focus
        // here is followed by a long break.
        compose.inSettings { clickSetting("Sessions before long break −", times = 2) }
        focusThenBreak()
        compose.onNodeWithText("Skip to focus").performClick()
        compose.onNodeWithText("Stop").performClick()
        compose.onNodeWithText("Take a break").performClick()
        compose.advanceUntil { compose.hasText("Long Break") }
        assertEquals(PomodoroPhase.LONG_BREAK, state.phase)
    }

    @Test
    fun autoStartSettingsChainThePhases() {
        compose.useFastForwardAndShortestPhases()
        compose.inSettings {
            clickSetting("Auto-start breaks")
            clickSetting("Auto-start next focus")
        }
        compose.onNodeWithText("START").performClick()
        // A single START is enough: the 5 s focus ends, the break starts and ends by itself, and
        // the next focus starts. Two stored sessions mark that point.
        compose.advanceUntil { sessions.size == 2 }
        assertEquals(listOf(PomodoroPhase.SHORT_BREAK, PomodoroPhase.FOCUS), sessions.map { it.phase })
        assertEquals(PomodoroPhase.FOCUS, state.phase)
        assertEquals(TimerRunState.RUNNING, state.runState)
    }
}
