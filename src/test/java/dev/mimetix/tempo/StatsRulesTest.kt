/*
 * Unit-tests PomodoroEngine's statistics functions on a fixed date, with no Android runtime.
 * session builds a FocusSession a given number of days before that date. dates builds the set of
 * active days that calculateStreaks takes.
 */
package dev.mimetix.tempo

import dev.mimetix.tempo.domain.engine.PomodoroEngine
import dev.mimetix.tempo.domain.model.FocusSession
import dev.mimetix.tempo.domain.model.PomodoroPhase
import dev.mimetix.tempo.domain.model.SessionStatus
import dev.mimetix.tempo.domain.model.Tag
import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class StatsRulesTest {
    private val today = LocalDate(2026, 12, 16)
    private val coding = Tag(id = 2, name = "Coding", colorHex = 0xFF2A9D8FL)

    /**
     * completedAtEpochMs falls as daysAgo and seconds grow. For example, daysAgo 3 with 1500 s
     * gives 1_000_000 − 3000 − 1500 = 995_500, so older sessions sort earlier.
     */
    private fun session(
        daysAgo: Int,
        seconds: Int,
        status: SessionStatus = SessionStatus.COMPLETED,
        phase: PomodoroPhase = PomodoroPhase.FOCUS,
        tagId: Long? = null,
    ) = FocusSession(
        tagId = tagId, tagName = null, tagColorHex = null, note = "", phase = phase,
        plannedDurationSec = 1500, actualDurationSec = seconds,
        startedAtEpochMs = 0L, completedAtEpochMs = 1_000_000L - daysAgo * 1000L - seconds,
        localDate = LocalDate.fromEpochDays(today.toEpochDays() - daysAgo), status = status,
    )

    private fun dates(vararg daysAgo: Int) = daysAgo.map { LocalDate.fromEpochDays(today.toEpochDays() - it) }.toSet()

    @Test
    fun streaksRunBackFromTodayOrYesterday() {
        // Each pair is the current and the best streak. Days 0–2 give 3 and 3. Days 1–2 still
        // count as current because a run may start yesterday, while days 4–7 set the best at 4.
        // Days 2–3 are too old to form a current streak.
        assertEquals(3 to 3, PomodoroEngine.calculateStreaks(dates(0, 1, 2, 5), today))
        assertEquals(2 to 4, PomodoroEngine.calculateStreaks(dates(1, 2, 4, 5, 6, 7), today))
        assertEquals(0 to 2, PomodoroEngine.calculateStreaks(dates(2, 3), today))
        assertEquals(0 to 0, PomodoroEngine.calculateStreaks(emptySet(), today))
    }

    @Test
    fun todayAndTheWeekCountFocusTimeButOnlyCompletedSessions() {
        val summary = PomodoroEngine.computeStatsSummary(
            sessions = listOf(
                session(0, 1500),
                session(0, 600, SessionStatus.PARTIAL),
                session(0, 300, phase = PomodoroPhase.SHORT_BREAK),
                session(0, 900, SessionStatus.SKIPPED),
                session(3, 1500),
                session(9, 1500),
            ),
            tags = emptyList(),
            todayDate = today,
            dailyGoalSessions = 2,
        )
        // Today's focus time is 1500 + 600 = 2100: the partial focus counts, but the skipped focus
        // and the break do not. Only the 1500 s session is completed, so the goal of 2 is half
        // met.
        assertEquals(2100, summary.todayFocusSeconds)
        assertEquals(1, summary.todayCompletedSessions)
        assertEquals(0.5f, summary.dailyGoalProgress)
        assertEquals(1, summary.todayCompletedBreaks)
        // The week adds the 1500 s from three days ago to today's 2100, and the session nine days
        // back falls outside it. last7Days runs oldest first and ends today.
        assertEquals(3600, summary.weeklyFocusSeconds)
        assertEquals(2, summary.weeklyCompletedSessions)
        assertEquals(listOf(0, 0, 0, 1500, 0, 0, 2100), summary.last7Days.map { it.focusSeconds })
        assertEquals(today, summary.last7Days.last().date)
        assertEquals(1 to 1, summary.currentStreakDays to summary.bestStreakDays)
        assertEquals(4, summary.recentSessions.size)
    }

    @Test
    fun tagSharesCoverTheWeekOrEverythingWhenTheWeekIsEmpty() {
        val week = PomodoroEngine.computeStatsSummary(
            sessions = listOf(session(0, 900, tagId = 2), session(1, 300), session(20, 6000, tagId = 2)),
            tags = listOf(coding), todayDate = today, dailyGoalSessions = 4,
        )
        assertEquals(listOf("Coding", "Untagged"), week.tagBreakdown.map { it.tagName })
        // Within the week, 900 of 1200 seconds are Coding (0.75) and 300 are untagged (0.25). The
        // 6000 s session twenty days back is left out.
        assertEquals(listOf(0.75f, 0.25f), week.tagBreakdown.map { it.shareFraction })
        assertEquals(0xFF2A9D8FL, week.tagBreakdown.first().tagColorHex)

        val older = PomodoroEngine.computeStatsSummary(
            sessions = listOf(session(20, 6000, tagId = 2)), tags = listOf(coding), todayDate = today, dailyGoalSessions = 4,
        )
        // With nothing in the last week, the breakdown falls back to all sessions.
        assertEquals(listOf(6000), older.tagBreakdown.map { it.totalFocusSeconds })
    }
}
