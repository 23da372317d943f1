package dev.mimetix.tempo.ui.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.mimetix.tempo.core.i18n.LocalTempoStrings
import dev.mimetix.tempo.core.time.DurationFormatter
import dev.mimetix.tempo.domain.model.StatsSummary
import dev.mimetix.tempo.ui.theme.LocalTempoPalette
import dev.mimetix.tempo.ui.timer.ColorDot
import kotlin.math.roundToInt

@Composable
fun StatsScreen(summary: StatsSummary, deleteSession: (Long) -> Unit) {
    val strings = LocalTempoStrings.current
    val palette = LocalTempoPalette.current
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(strings.focusSummaryTitle, style = MaterialTheme.typography.headlineMedium)
        StatsCard(strings.statsTodayLabel) {
            Text(DurationFormatter.formatHumanDuration(summary.todayFocusSeconds), style = MaterialTheme.typography.headlineMedium)
            Text("${summary.todayCompletedSessions}/${summary.dailyGoalSessions} ${strings.sessionsSuffix}")
            LinearProgressIndicator(progress = { summary.dailyGoalProgress }, modifier = Modifier.fillMaxWidth())
        }
        StatsCard(strings.statsStreakLabel) {
            Text("${summary.currentStreakDays} ${strings.statsDaysSuffix}", style = MaterialTheme.typography.headlineMedium)
            Text("${strings.statsBestLabel}: ${summary.bestStreakDays} ${strings.statsDaysSuffix}", color = palette.textSecondary)
        }
        if (summary.recentSessions.isEmpty()) {
            Text(strings.emptySessionsTitle, style = MaterialTheme.typography.titleMedium)
            Text(strings.emptySessionsSubtitle, color = palette.textSecondary)
            return@Column
        }
        StatsCard(strings.statsWeeklyActivityTitle) {
            val maxSeconds = summary.last7Days.maxOf { it.focusSeconds }.coerceAtLeast(1)
            Row(
                modifier = Modifier.fillMaxWidth().height(96.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Bottom,
            ) {
                summary.last7Days.forEach { day ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(
                            modifier = Modifier
                                .width(18.dp)
                                .fillMaxHeight(0.8f * day.focusSeconds / maxSeconds)
                                .background(palette.phaseAccent),
                        )
                        Text("${day.date.day}", style = MaterialTheme.typography.bodyMedium, color = palette.textTertiary)
                    }
                }
            }
        }
        StatsCard(strings.statsDailyBreakdownTitle) {
            summary.last7Days.reversed().forEach { day ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("${day.date}")
                    Text("${day.focusMinutes} ${strings.minutesSuffix} · ${day.completedFocusSessions} ${strings.sessionsSuffix}")
                }
            }
        }
        StatsCard(strings.statsTagsCardTitle) {
            summary.tagBreakdown.forEach { tag ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ColorDot(Color(tag.tagColorHex))
                    Text(tag.tagName, modifier = Modifier.weight(1f))
                    Text(DurationFormatter.formatHumanDuration(tag.totalFocusSeconds))
                    Text("${(tag.shareFraction * 100).roundToInt()}%", color = palette.textSecondary)
                }
            }
        }
        StatsCard(strings.sessionsTitle) {
            summary.recentSessions.forEach { session ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(listOfNotNull(session.tagName ?: "Untagged", session.qualityStatus?.iconGlyph).joinToString(" "))
                        if (session.note.isNotBlank()) Text(session.note, color = palette.textSecondary)
                    }
                    Text(DurationFormatter.formatHumanDuration(session.actualDurationSec))
                    Text(session.status.name.lowercase(), color = palette.textTertiary)
                    TextButton(
                        onClick = { deleteSession(session.id) },
                        modifier = Modifier.semantics { contentDescription = "Delete session ${session.id}" },
                    ) { Text("✕") }
                }
            }
        }
    }
}

@Composable
private fun StatsCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = LocalTempoPalette.current.textSecondary)
            content()
        }
    }
}
