/*
 * Robolectric tests of the app's update flow against a local UpdateFeedServer. A rule ordered
 * before the Compose rule publishes a release with versionCode 2 and points the tempo.otaCheckUrl
 * property at the feed, so the check run at launch finds it. Each test then works from the update
 * toast or the Settings screen and checks otaStatus, the downloaded file and the install Intent
 * the activity starts.
 */
package dev.mimetix.tempo

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import dev.mimetix.tempo.core.BuildInfo
import dev.mimetix.tempo.core.ota.OtaStatus
import dev.mimetix.tempo.stubs.UpdateFeedServer
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * A 200,000-byte repeating pattern, so the byte-for-byte comparison after download catches
     * truncated or reordered data.
     */
    private val apk = ByteArray(200_000) { (it % 251).toByte() }
    /**
     * JUnit creates a new test instance per test, so each test gets its own server and published
     * release.
     */
    private val feed = UpdateFeedServer()

    /** The feed starts, with a newer release, before the app launches and checks it. */
    @get:Rule(order = 0)
    val feedRule = object : ExternalResource() {
        // Saved so after() can put the property back as it was before the test.
        private val defaultUrl = System.getProperty("tempo.otaCheckUrl")

        override fun before() {
            // Publishing before start means the first request already sees the release; the
            // property must be set before order 1 launches the activity.
            feed.publish(versionCode = 2, versionName = "0.1.0", commit = "abc1234", file = apk)
            feed.start()
            System.setProperty("tempo.otaCheckUrl", feed.feedUrl)
        }

        override fun after() {
            feed.stop()
            System.setProperty("tempo.otaCheckUrl", defaultUrl)
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so every advanceUntil condition reads the current status rather than a copy.
     */
    private val status get() = compose.viewModel.otaStatus.value

    private fun awaitToast() = compose.advanceUntil { compose.hasText("New version available · Latest 0.1.0") }

    @Test
    fun theLaunchCheckFindsANewerVersionAndUpdateInstallsIt() {
        awaitToast()
        compose.onNodeWithText("Update").performClick()
        compose.advanceUntil { status == OtaStatus.Idle }

        // The app saves under its own name in cacheDir, not the tempo-0.1.0.apk name the feed
        // serves.
        val downloaded = File(compose.activity.cacheDir, "tempo-update.apk")
        assertArrayEquals(apk, downloaded.readBytes())
        // nextStartedActivity removes the recorded Intent, unlike peekNextStartedActivity used
        // later.
        val install = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over as a content URI through the app's FileProvider authority with
        // read permission granted; the /updates/ path maps to the cache file.
        assertEquals("content", install.data!!.scheme)
        assertEquals("dev.mimetix.tempo.fileprovider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("/updates/tempo-update.apk", install.data!!.path)
    }

    @Test
    fun aFileThatDoesNotMatchTheFeedsChecksumIsNotInstalled() {
        awaitToast()
        // After the launch check the served file becomes its first 1,000 bytes under the same URL,
        // while the release the app found described all 200,000 bytes.
        feed.publish(versionCode = 2, versionName = "0.1.0", commit = "abc1234", file = apk.copyOf(1_000))
        compose.onNodeWithText("Update").performClick()
        // Waiting for Idle too lets a wrongful success end the wait, so the assertion below
        // reports it.
        compose.advanceUntil { status is OtaStatus.Error || status == OtaStatus.Idle }
        assertEquals(OtaStatus.Error("Download failed"), status)
    }

    @Test
    fun dismissHidesTheToastButSettingsStillOfferTheUpdate() {
        awaitToast()
        compose.onNodeWithText("✕").performClick()
        compose.waitForIdle()
        assertFalse(compose.hasText("New version available · Latest 0.1.0"))

        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("New version available · Latest 0.1.0").performScrollTo().assertExists()
        compose.onNodeWithText("Update").performScrollTo().performClick()
        // peek leaves the Intent in place; any started activity counts as the install having been
        // reached from Settings.
        compose.advanceUntil { shadowOf(compose.activity.application).peekNextStartedActivity() != null }
    }

    @Test
    fun aManualCheckOfTheInstalledVersionIsUpToDate() {
        awaitToast()
        compose.onNodeWithText("✕").performClick()
        // Republishes the installed version, with the commit taken as the text after the last '-'
        // of BUILD_IDENTIFIER, so a manual check should report UpToDate with isManual true.
        feed.publish(versionCode = 1, versionName = BuildInfo.VERSION_NAME, commit = BuildInfo.BUILD_IDENTIFIER.substringAfterLast('-'), file = apk)
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Check for updates").performScrollTo().performClick()
        compose.advanceUntil { compose.hasText("Already up to date") }
        assertEquals(OtaStatus.UpToDate(isManual = true), status)
    }

    @Test
    fun anUnreachableFeedShowsAnErrorOnlyWhenCheckedByHand() {
        awaitToast()
        compose.onNodeWithText("✕").performClick()
        feed.stop()
        // Going back to CREATED and then RESUMED runs the resume path again with the feed stopped;
        // that automatic check is expected to end Idle with no toast and no error.
        compose.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        compose.advanceUntil { status == OtaStatus.Idle }
        assertFalse(compose.hasText("New version available · Latest 0.1.0"))

        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Check for updates").performScrollTo().performClick()
        compose.advanceUntil { status is OtaStatus.Error }
        // A check started from Settings does surface the failure, and its message must be on
        // screen.
        compose.onNodeWithText((status as OtaStatus.Error).message).assertExists()
    }
}
