/*
 * Changes preferences through the Settings tab and checks them on the timer screen, in translated
 * text, in the view model, and after the activity is closed and launched again.
 */
package dev.mimetix.tempo

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import dev.mimetix.tempo.domain.model.ThemePreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun durationsChangeTheIdleDeskAndStopAtTheirBounds() {
        compose.inSettings { clickSetting("Focus duration +") }
        // One press moves the default 25:00 to 30:00, so each step is five minutes.
        compose.onNodeWithText("30:00").assertExists()

        compose.inSettings {
            // Six five-minute steps down from 30 would reach 0, but the focus stops at 5 minutes.
            // Twenty steps up from the default goal of 4 end at 16, the goal's upper bound.
            clickSetting("Focus duration −", times = 6)
            clickSetting("Daily goal +", times = 20)
            onNodeWithText("16 sessions").performScrollTo().assertExists()
        }
        compose.onNodeWithText("05:00").assertExists()
        assertEquals(5, compose.viewModel.settings.value.focusMinutes)
    }

    @Test
    fun choosingALanguageSwitchesEveryText() {
        // "SC" selects Simplified Chinese. The tab labels change with it, so the test then
        // navigates by the translated labels.
        compose.inSettings { onNodeWithText("SC").performScrollTo().performClick() }
        compose.onNodeWithText("开始专注").assertExists()
        compose.onNodeWithText("数据统计").performClick()
        compose.onNodeWithText("暂无专注记录").assertExists()
        compose.onNodeWithText("偏好设置").performClick()
        compose.onNodeWithText("计时时长").assertExists()
        // "繁中" switches to Traditional Chinese, and the settings heading changes with it.
        compose.onNodeWithText("繁中").performScrollTo().performClick()
        compose.onNodeWithText("介面語言").assertExists()
    }

    /**
     * The qualifier gives an English locale in Hong Kong, and the app still shows English text.
     */
    @Test
    @Config(qualifiers = "en-rHK")
    fun theSystemLanguageOfAnEnglishDeviceInHongKongIsEnglish() {
        compose.onNodeWithText("START").assertExists()
    }

    @Test
    fun themeAndSwitchesPersistAcrossARestart() {
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Dark").performScrollTo().performClick()
        compose.clickSetting("Auto-start breaks")
        compose.onNodeWithText("Build: 202611010000-dev (0.0.0)").performScrollTo().assertExists()
        // Lets pending work finish before the activity is closed, so the changed theme and switch
        // are not cut off.
        compose.waitForIdle()
        compose.activityRule.scenario.close()

        // The checks run against a freshly launched activity, so the selections must come from
        // stored settings.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Dark").performScrollTo().assertIsSelected()
            compose.onNodeWithContentDescription("Auto-start breaks").performScrollTo().assertIsOn()
            it.onActivity { activity ->
                val settings = activity.viewModel.settings.value
                assertEquals(ThemePreference.DARK, settings.themePreference)
                assertTrue(settings.autoStartBreaks)
            }
        }
    }
}
