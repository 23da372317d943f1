package dev.mimetix.tempo.ui.timer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.mimetix.tempo.core.i18n.LocalTempoStrings
import dev.mimetix.tempo.core.time.DurationFormatter
import dev.mimetix.tempo.domain.model.ActiveTimerState
import dev.mimetix.tempo.domain.model.FocusQualityStatus
import dev.mimetix.tempo.domain.model.PomodoroPhase
import dev.mimetix.tempo.domain.model.Tag
import dev.mimetix.tempo.domain.model.TimerRunState
import dev.mimetix.tempo.ui.theme.LocalTempoPalette
import dev.mimetix.tempo.ui.theme.PresetTagColors

/** The view model's timer calls, as App hands them to the stages. */
class TimerActions(
    val adjustDuration: (Int) -> Unit,
    val start: () -> Unit,
    val pauseResume: () -> Unit,
    val stopFocus: () -> Unit,
    val takeBreak: (FocusQualityStatus?) -> Unit,
    val finishWithStatus: (FocusQualityStatus) -> Unit,
    val finishWithoutBreak: () -> Unit,
    val extend: (Int) -> Unit,
    val skipBreak: () -> Unit,
    val stopBreak: () -> Unit,
    val startNextFocus: () -> Unit,
    val acknowledgeBroken: () -> Unit,
    val selectQualityStatus: (FocusQualityStatus?) -> Unit,
    val selectTag: (Long?) -> Unit,
    val createTag: (String, Long) -> Unit,
    val archiveTag: (Long) -> Unit,
    val updateNote: (String) -> Unit,
)

/** Breaks show as one stage in any run state; a focus shows by its run state. */
fun timerStageFor(state: ActiveTimerState): TimerStage = when {
    state.runState == TimerRunState.BROKEN -> TimerStage.BROKEN_SESSION
    state.phase != PomodoroPhase.FOCUS -> TimerStage.BREAK_SESSION
    state.runState == TimerRunState.AWAITING_DECISION -> TimerStage.STOP_DECISION
    state.runState == TimerRunState.RUNNING || state.runState == TimerRunState.PAUSED -> TimerStage.IMMERSIVE_FOCUS
    else -> TimerStage.IDLE_DESK
}

@Composable
fun TimerScreen(state: ActiveTimerState, tags: List<Tag>, actions: TimerActions) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        when (timerStageFor(state)) {
            TimerStage.IDLE_DESK -> IdleDesk(state, tags, actions)
            TimerStage.IMMERSIVE_FOCUS -> ImmersiveFocus(state, tags, actions)
            TimerStage.STOP_DECISION -> StopDecision(state, actions)
            TimerStage.BREAK_SESSION -> BreakSession(state, actions)
            TimerStage.BROKEN_SESSION -> BrokenSession(actions)
        }
    }
}

@Composable
private fun PhaseClock(state: ActiveTimerState, showProgress: Boolean) {
    Text(state.phase.displayName, style = MaterialTheme.typography.titleLarge, color = LocalTempoPalette.current.phaseAccent)
    Text(DurationFormatter.formatMmSs(state.remainingSeconds), style = MaterialTheme.typography.displayLarge)
    if (showProgress) {
        LinearProgressIndicator(progress = { state.progressFraction }, modifier = Modifier.fillMaxWidth())
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun IdleDesk(state: ActiveTimerState, tags: List<Tag>, actions: TimerActions) {
    val strings = LocalTempoStrings.current
    val palette = LocalTempoPalette.current
    PhaseClock(state, showProgress = false)
    Text(strings.readySubtitle, style = MaterialTheme.typography.labelLarge, color = palette.textSecondary)
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedButton(onClick = { actions.adjustDuration(-5) }) { Text("−5 ${strings.minutesSuffix}") }
        OutlinedButton(onClick = { actions.adjustDuration(5) }) { Text("+5 ${strings.minutesSuffix}") }
    }

    var creating by remember { mutableStateOf(false) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        tags.forEach { tag ->
            FilterChip(
                selected = state.selectedTagId == tag.id,
                onClick = { actions.selectTag(tag.id) },
                label = { Text(tag.name) },
                leadingIcon = { ColorDot(Color(tag.colorHex)) },
            )
        }
        FilterChip(selected = creating, onClick = { creating = !creating }, label = { Text("+ Tag") })
    }
    tags.firstOrNull { it.id == state.selectedTagId }?.let { selected ->
        TextButton(onClick = { actions.archiveTag(selected.id) }) { Text("Archive ${selected.name}") }
    }
    if (creating) {
        var name by remember { mutableStateOf("") }
        var color by remember { mutableStateOf(PresetTagColors.first()) }
        OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Tag name") }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PresetTagColors.forEachIndexed { index, preset ->
                ColorDot(
                    Color(preset),
                    selected = preset == color,
                    modifier = Modifier
                        .semantics { contentDescription = "Colour ${index + 1}" }
                        .clickable { color = preset },
                )
            }
        }
        Button(onClick = {
            actions.createTag(name, color)
            creating = false
        }) { Text("Add tag") }
    }
    OutlinedTextField(
        value = state.sessionNote,
        onValueChange = actions.updateNote,
        label = { Text("Session note") },
        modifier = Modifier.fillMaxWidth(),
    )
    Button(onClick = actions.start, modifier = Modifier.fillMaxWidth()) { Text(strings.startAction) }
}

@Composable
private fun ImmersiveFocus(state: ActiveTimerState, tags: List<Tag>, actions: TimerActions) {
    val strings = LocalTempoStrings.current
    PhaseClock(state, showProgress = true)
    if (state.runState == TimerRunState.PAUSED) {
        Text(strings.pausedSubtitle, style = MaterialTheme.typography.labelLarge, color = LocalTempoPalette.current.textSecondary)
    }
    tags.firstOrNull { it.id == state.selectedTagId }?.let { Text(it.name) }
    if (state.sessionNote.isNotBlank()) Text(state.sessionNote, color = LocalTempoPalette.current.textSecondary)
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Button(onClick = actions.pauseResume) { Text(if (state.runState == TimerRunState.PAUSED) "Resume" else "Pause") }
        OutlinedButton(onClick = actions.stopFocus) { Text("Stop") }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun StopDecision(state: ActiveTimerState, actions: TimerActions) {
    val strings = LocalTempoStrings.current
    Text(state.phase.displayName, style = MaterialTheme.typography.titleLarge, color = LocalTempoPalette.current.phaseAccent)
    Text(DurationFormatter.formatMmSs(state.sessionAccumulatedSec), style = MaterialTheme.typography.displayLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FocusQualityStatus.entries.forEach { status ->
            FilterChip(
                selected = state.selectedQualityStatus == status,
                onClick = { actions.selectQualityStatus(status) },
                label = { Text("${status.iconGlyph} ${status.label}") },
            )
        }
    }
    Button(onClick = { actions.takeBreak(state.selectedQualityStatus) }, modifier = Modifier.fillMaxWidth()) {
        Text("Take a break")
    }
    OutlinedButton(
        onClick = {
            val status = state.selectedQualityStatus
            if (status != null) actions.finishWithStatus(status) else actions.finishWithoutBreak()
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Finish") }
    TextButton(onClick = { actions.extend(5) }) { Text("+5 ${strings.minutesSuffix}") }
}

@Composable
private fun BreakSession(state: ActiveTimerState, actions: TimerActions) {
    PhaseClock(state, showProgress = true)
    Text(state.phase.subtitle, color = LocalTempoPalette.current.textSecondary)
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        if (state.runState == TimerRunState.AWAITING_DECISION) {
            Button(onClick = actions.startNextFocus) { Text("Start next focus") }
        } else {
            Button(onClick = actions.skipBreak) { Text("Skip to focus") }
        }
        OutlinedButton(onClick = actions.stopBreak) { Text("Stop") }
    }
}

@Composable
private fun BrokenSession(actions: TimerActions) {
    val strings = LocalTempoStrings.current
    Text(strings.interruptionTitle, style = MaterialTheme.typography.headlineMedium)
    Text(strings.interruptionSubtitle, color = LocalTempoPalette.current.textSecondary)
    Button(onClick = actions.acknowledgeBroken) { Text(strings.interruptionBackAction) }
}

@Composable
internal fun ColorDot(color: Color, selected: Boolean = false, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(if (selected) 22.dp else 14.dp)
            .clip(CircleShape)
            .background(color)
            .then(if (selected) Modifier.border(2.dp, LocalTempoPalette.current.textPrimary, CircleShape) else Modifier),
    )
}
