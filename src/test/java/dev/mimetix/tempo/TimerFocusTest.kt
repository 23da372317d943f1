/*
 * Robolectric UI tests that launch MainActivity, press controls by their visible text, and check
 * both the screen and the rule's view model state. They cover a run through start, pause and
 * resume with the keep-screen-on flag, the idle duration buttons and their lower limit, tags and
 * the session note, and switching fast-forward on mid-run.
 */
package dev.mimetix.tempo

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import dev.mimetix.tempo.domain.model.TimerRunState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimerFocusTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Walks the view tree depth-first and returns true as soon as any view has keepScreenOn set,
     * so the flag is found wherever the screen sets it.
     */
    private fun keepsScreenOn(view: View): Boolean =
        view.keepScreenOn || (view is ViewGroup && (0 until view.childCount).any { keepsScreenOn(view.getChildAt(it)) })

    @Test
    fun startPauseAndResumeAFocus() {
        compose.onNodeWithText("START").performClick()
        compose.advanceUntil { compose.hasText("Pause") }
        assertTrue(compose.hasText("Focus"))
        assertFalse(compose.hasText("TEMPO"))
        assertTrue(keepsScreenOn(compose.activity.window.decorView))
        // A real sleep, because a running timer's end is a wall-clock epoch time (the fast-forward
        // test compares it with System.currentTimeMillis); after about 1.1 s the remaining time
        // must be under the 25-minute start, 1,500,000 ms.
        Thread.sleep(1_100)
        compose.idleFor(500)
        val running = compose.viewModel.timerState.value
        assertTrue(running.remainingMillis < 25 * 60_000L)
        assertTrue(running.progressFraction > 0f)

        compose.onNodeWithText("Pause").performClick()
        compose.advanceUntil { compose.hasText("PAUSED") }
        assertEquals(TimerRunState.PAUSED, compose.viewModel.timerState.value.runState)
        // Pausing must clear the flag again everywhere in the hierarchy.
        assertFalse(keepsScreenOn(compose.activity.window.decorView))

        compose.onNodeWithText("Resume").performClick()
        compose.advanceUntil { compose.hasText("Pause") }
        assertEquals(TimerRunState.RUNNING, compose.viewModel.timerState.value.runState)
    }

    @Test
    fun idleDeskAdjustsDurationWithinBounds() {
        // From the 25:00 start one +5 step shows 30:00, and six −5 steps would reach 00:00, so
        // expecting 05:00 checks that the duration stops at five minutes. The labels use the minus
        // sign, not a hyphen, and must match exactly.
        compose.onNodeWithText("+5 min").performClick()
        compose.advanceUntil { compose.hasText("30:00") }
        repeat(6) { compose.onNodeWithText("−5 min").performClick() }
        compose.advanceUntil { compose.hasText("05:00") }
    }

    @Test
    fun tagsAreCreatedSelectedAndArchivedAndTheNoteIsKept() {
        compose.onNodeWithText("Coding").performClick()
        compose.waitForIdle()
        // Maps the selected tag id back to its name; first throws, failing the test, if no tag has
        // that id.
        assertEquals("Coding", compose.viewModel.tags.value.first { it.id == compose.viewModel.timerState.value.selectedTagId }.name)

        compose.onNodeWithText("+ Tag").performClick()
        compose.onNodeWithText("Tag name").performTextInput("Reading")
        compose.onNodeWithContentDescription("Colour 5").performClick()
        compose.onNodeWithText("Add tag").performClick()
        compose.advanceUntil { compose.viewModel.tags.value.any { it.name == "Reading" } }
        // colorHex is compared as a Long, hence the L suffix on the value expected for the swatch
        // described as Colour 5.
        assertEquals(0xFF8E44ADL, compose.viewModel.tags.value.first { it.name == "Reading" }.colorHex)
        assertTrue(compose.hasText("Reading"))

        compose.onNodeWithText("Archive Coding").performClick()
        compose.advanceUntil { !compose.hasText("Coding") }

        compose.onNodeWithText("Session note").performTextInput("chapter 3")
        compose.waitForIdle()
        assertEquals("chapter 3", compose.viewModel.timerState.value.sessionNote)
    }

    @Test
    fun fastForwardSwitchedOnDuringARunKeepsTheRemainingTime() {
        compose.onNodeWithText("START").performClick()
        compose.advanceUntil { compose.hasText("Pause") }
        compose.viewModel.toggleFastForwardMode(true)
        compose.waitForIdle()
        // The !! fails the test if a running timer has no end time. Real time left is expected at
        // 20–25 s while the remaining time checked below stays 20–25 min, a factor of 60.
        val realRemaining = compose.viewModel.timerState.value.targetEndEpochMs!! - System.currentTimeMillis()
        assertTrue(realRemaining in 20_000L..25_000L)

        compose.onNodeWithText("Pause").performClick()
        compose.advanceUntil { compose.hasText("Resume") }
        assertTrue(compose.viewModel.timerState.value.remainingMillis in 20 * 60_000L..25 * 60_000L)
    }
}
