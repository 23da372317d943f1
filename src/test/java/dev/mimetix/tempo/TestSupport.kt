package dev.mimetix.tempo

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import dev.mimetix.tempo.ui.TempoViewModel
import java.time.Duration
import org.robolectric.Shadows.shadowOf

typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The view model that App created for this activity. */
val MainActivity.viewModel: TempoViewModel
    get() = ViewModelProvider(this)[TempoViewModel::class.java]

val MainRule.viewModel: TempoViewModel
    get() = activity.viewModel

fun SemanticsNodeInteractionsProvider.hasText(text: String): Boolean =
    onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/**
 * The timer reads the wall clock while its ticker waits on the main looper's own clock, so both
 * are moved on until the condition holds.
 */
fun MainRule.advanceUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}

/** Moves the main looper's clock only (grace periods, ticker snapshots). */
fun MainRule.idleFor(millis: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    waitForIdle()
}

/** From the Settings tab, as a user would set it; returns to the Timer tab. */
fun MainRule.inSettings(block: MainRule.() -> Unit) {
    onNodeWithText("Settings").performClick()
    block()
    onNodeWithText("Timer").performClick()
    waitForIdle()
}

fun MainRule.clickSetting(description: String, times: Int = 1) =
    repeat(times) { onNodeWithContentDescription(description).performScrollTo().performClick() }

/** Fast-forward (60x) with a 5-minute focus and a 1-minute short break: they run out in 5 s and 1 s. */
fun MainRule.useFastForwardAndShortestPhases() = inSettings {
    clickSetting("Fast-Forward Mode (60x)")
    clickSetting("Focus duration −", times = 4)
    clickSetting("Short break −", times = 4)
}

/** From the idle desk to the stop decision. */
fun MainRule.startAndStopAFocus() {
    onNodeWithText("START").performClick()
    onNodeWithText("Stop").performClick()
    advanceUntil { hasText("Take a break") }
}
