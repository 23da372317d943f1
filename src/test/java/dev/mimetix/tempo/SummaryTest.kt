/*
 * Records one focus through the UI and checks the Summary tab before and after it, then deletes
 * the session from the recent list.
 */
package dev.mimetix.tempo

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SummaryTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun aStoredFocusShowsInTheSummaryUntilItIsDeleted() {
        compose.onNodeWithText("Summary").performClick()
        compose.onNodeWithText("No focus sessions recorded yet").assertExists()
        compose.onNodeWithText("Start your first session to see insights").assertExists()
        compose.onNodeWithText("Timer").performClick()

        compose.useFastForwardAndShortestPhases()
        // The Writing tag is chosen before the start, so the stored session and the tag share both
        // use it.
        compose.onNodeWithText("Writing").performClick()
        compose.onNodeWithText("Session note").performClick()
        compose.onNodeWithText("START").performClick()
        // In fast-forward mode the 5-minute focus runs out in about 5 s and then waits at the
        // decision screen.
        compose.advanceUntil { compose.hasText("Take a break") }
        compose.onNodeWithText("🙂 Steady").performClick()
        compose.onNodeWithText("Finish").performClick()
        compose.advanceUntil { compose.hasText("START") }

        compose.onNodeWithText("Summary").performClick()
        compose.onNodeWithText("Focus summary").assertExists()
        // The screen shows one completed focus against the default daily goal of 4, then a one-day
        // streak, and below that Writing at 100% of the tag share.
        compose.onNodeWithText("1/4 sessions").assertExists()
        compose.onNodeWithText("1 days").assertExists()
        compose.onNodeWithText("Best: 1 days").assertExists()
        compose.onNodeWithText("Weekly focus activity").performScrollTo()
        compose.onNodeWithText("Focus distribution by tag").performScrollTo()
        compose.onNodeWithText("100%").performScrollTo().assertExists()
        // The recent entry shows the tag name with the Steady emoji picked at the decision.
        compose.onNodeWithText("Writing 🙂").performScrollTo().assertExists()
        compose.onNodeWithText("completed").assertExists()

        val id = compose.viewModel.statsSummary.value.recentSessions.single().id
        // The delete button is found by a content description that holds the session id, which is
        // read from the view model's summary.
        compose.onNodeWithContentDescription("Delete session $id").performScrollTo().performClick()
        compose.advanceUntil { compose.hasText("No focus sessions recorded yet") }
    }
}
