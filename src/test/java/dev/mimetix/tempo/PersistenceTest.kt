/*
 * Writes settings, a tag, a completed focus and a running timer through one TempoRepository. It
 * then opens a second repository on the same database file and checks that it reads back equal
 * values. No Robolectric runner is used; the repository and the engine are called directly inside
 * runBlocking.
 */
package dev.mimetix.tempo

import dev.mimetix.tempo.data.local.TempoDatabase
import dev.mimetix.tempo.data.repository.TempoRepository
import dev.mimetix.tempo.domain.engine.CompletedPhaseRecord
import dev.mimetix.tempo.domain.engine.PomodoroEngine
import dev.mimetix.tempo.domain.model.FocusQualityStatus
import dev.mimetix.tempo.domain.model.LanguagePreference
import dev.mimetix.tempo.domain.model.PomodoroPhase
import dev.mimetix.tempo.domain.model.SessionStatus
import dev.mimetix.tempo.domain.model.ThemePreference
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class PersistenceTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun settingsTagsSessionsAndTheTimerSurviveReopeningTheDatabase() = runBlocking {
        val path = File(folder.root, "tempo.db").absolutePath
        // TemporaryFolder gives each run a fresh file, which JUnit deletes after the test.
        val first = TempoRepository(TempoDatabase(path))
        first.updateSettings {
            it.copy(focusMinutes = 40, themePreference = ThemePreference.DARK, languagePreference = LanguagePreference.ZH_HANT)
        }
        // The name is stored trimmed, as the later "Reading" checks show. createTag returns a
        // nullable tag, hence the !!.
        val tag = first.createTag("  Reading ", 0xFF8E44ADL)!!
        first.recordCompletedPhase(
            CompletedPhaseRecord(
                phase = PomodoroPhase.FOCUS,
                plannedDurationSec = 2400,
                actualDurationSec = 2400,
                startedAtEpochMs = 1_000L,
                completedAtEpochMs = 2_401_000L,
                tagId = tag.id,
                quickNote = "chapter 3",
                status = SessionStatus.COMPLETED,
                selfQualityStatus = FocusQualityStatus.STEADY,
            ),
        )
        // Started from the idle state with the 40-minute setting, so the phase length is 40 × 60 =
        // 2400 s.
        val running = PomodoroEngine.startOrResume(first.activeTimerState.value, first.settings.value, 5_000L)
        first.saveActiveTimerState(running)

        val second = TempoRepository(TempoDatabase(path))
        assertEquals(first.settings.value, second.settings.value)
        // The new tag comes after the four tags that a fresh database already holds.
        assertEquals(listOf("Deep Work", "Coding", "Writing", "Learning", "Reading"), second.tags.value.map { it.name })
        val session = second.sessions.value.single()
        assertEquals("Reading", session.tagName)
        assertEquals("chapter 3", session.note)
        assertEquals(FocusQualityStatus.STEADY, session.qualityStatus)
        assertEquals(running, second.activeTimerState.value)
        assertEquals(2400, running.totalPhaseDurationSec)
    }
}
