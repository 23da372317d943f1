/*
 * Launches MainActivity under Robolectric and checks that the first screen shows the brand, the
 * three tab labels, the idle status line and the default countdown.
 */
package dev.mimetix.tempo

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun mainActivityShowsBrandAndTabs() {
        compose.onNodeWithText("TEMPO").assertExists()
        compose.onNodeWithText("Timer").assertExists()
        compose.onNodeWithText("Summary").assertExists()
        compose.onNodeWithText("Settings").assertExists()
        compose.onNodeWithText("READY FOR NEXT SESSION").assertExists()
        // The idle desk shows 25:00, the default focus length before any setting is changed.
        compose.onNodeWithText("25:00").assertExists()
    }
}
