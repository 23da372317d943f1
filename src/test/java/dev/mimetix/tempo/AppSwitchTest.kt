/*
 * Sends a running focus to the background and checks what follows, through the view model's timer
 * state and the posted notifications. Each test starts a focus, waits until it runs, then moves
 * the activity to CREATED. When lockScreen is called first, the device counts as locked. The grace
 * period runs on the main looper's clock, so idleFor can step it exactly, while advanceUntil is
 * used where the wall clock must move too. Notification 1003 carries the switch warning, 1001 the
 * running countdown and 1002 the finished phase.
 */
package dev.mimetix.tempo

import android.Manifest
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import dev.mimetix.tempo.domain.model.TimerRunState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppSwitchTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read takes the current value rather than a snapshot.
     */
    private val state get() = compose.viewModel.timerState.value
    private val notifications get() = shadowOf(compose.activity.getSystemService(NotificationManager::class.java))

    /**
     * Null when no notification with that id is posted, which lets tests assert that it is absent.
     */
    private fun title(id: Int) = notifications.getNotification(id)?.extras?.getString(Notification.EXTRA_TITLE)

    @Before
    fun grantNotifications() {
        // Granted before each test so the app may post the notifications that the tests read.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun startFocusAndLeave() {
        compose.onNodeWithText("START").performClick()
        // Waiting for the Pause label makes sure the focus is running before the activity leaves
        // the foreground.
        compose.advanceUntil { compose.hasText("Pause") }
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
    }

    private fun lockScreen() {
        val keyguard = compose.activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        shadowOf(keyguard).setIsDeviceLocked(true)
        shadowOf(keyguard).setKeyguardLocked(true)
    }

    @Test
    fun switchingAwayWarnsThenBreaksTheFocusAfterSevenSeconds() {
        startFocusAndLeave()
        assertEquals("Return to Tempo within 7s", title(1003))
        // 6.9 s is just inside the 7 s grace, and 7.1 s in total is just past it, which pins the
        // deadline from both sides.
        compose.idleFor(6_900)
        assertEquals(TimerRunState.RUNNING, state.runState)
        compose.idleFor(200)
        assertEquals(TimerRunState.BROKEN, state.runState)
        assertEquals("Focus session broken", title(1003))

        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("Focus session broken").assertExists()
        compose.onNodeWithText("You switched away to another app while the screen was unlocked.").assertExists()
        compose.onNodeWithText("Return to start screen").performClick()
        compose.advanceUntil { compose.hasText("START") }
        assertEquals(TimerRunState.IDLE, state.runState)
    }

    @Test
    fun comingBackWithinTheGraceKeepsTheFocus() {
        startFocusAndLeave()
        compose.idleFor(3_000)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.idleFor(10_000)
        assertEquals(TimerRunState.RUNNING, state.runState)
        // Coming back within the grace also removes the warning notification.
        assertNull(notifications.getNotification(1003))
    }

    @Test
    fun aLockedScreenKeepsTheFocusAndShowsTheCountdown() {
        lockScreen()
        startFocusAndLeave()
        compose.idleFor(10_000)
        assertEquals(TimerRunState.RUNNING, state.runState)
        // With the keyguard locked, leaving the app starts no grace countdown at all.
        assertNull(notifications.getNotification(1003))
        assertEquals("Focus in progress", title(1001))
    }

    @Test
    fun aPhaseEndingInTheBackgroundIsAnnouncedSilentlyWhenSoundIsOff() {
        compose.useFastForwardAndShortestPhases()
        // One click on this switch turns completion sound and vibration off.
        compose.inSettings { clickSetting("Completion sound & vibration") }
        lockScreen()
        startFocusAndLeave()
        compose.advanceUntil { state.runState == TimerRunState.AWAITING_DECISION }
        val completed = notifications.getNotification(1002)
        assertEquals("Focus session complete", completed.extras.getString(Notification.EXTRA_TITLE))
        // With GROUP_ALERT_SUMMARY, Android lets only a group summary alert, so this notification
        // stays silent, matching the switched-off setting.
        assertEquals(Notification.GROUP_ALERT_SUMMARY, completed.groupAlertBehavior)
        assertNull(notifications.getNotification(1001))
    }
}
