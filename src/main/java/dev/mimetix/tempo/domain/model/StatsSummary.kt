/*
 * Holds one snapshot of focus statistics: today's and the week's totals, streaks, a seven-day
 * series, per-tag shares and recent sessions.
 */
package dev.mimetix.tempo.domain.model

import kotlinx.datetime.LocalDate

data class StatsSummary(
    val todayDate: LocalDate,
    val todayFocusSeconds: Int,
    val todayCompletedSessions: Int,
    val dailyGoalSessions: Int,
    val weeklyFocusSeconds: Int,
    val weeklyCompletedSessions: Int,
    val currentStreakDays: Int,
    val bestStreakDays: Int,
    val last7Days: List<DailyFocusBucket>,
    val tagBreakdown: List<TagFocusBreakdown>,
    val recentSessions: List<FocusSession>,
    val todayCompletedBreaks: Int = 0,
) {
    /**
     * Fraction of the daily session goal met, clamped to 0..1; for example 3 of 4 gives 0.75, 6 of
     * 4 gives 1, and a goal of zero gives 0 instead of dividing by zero.
     */
    val dailyGoalProgress: Float
        get() = if (dailyGoalSessions > 0) {
            (todayCompletedSessions.toFloat() / dailyGoalSessions.toFloat()).coerceIn(0f, 1f)
        } else {
            0f
        }
}
