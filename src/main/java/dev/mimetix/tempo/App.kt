package dev.mimetix.tempo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.mimetix.tempo.core.i18n.LocalTempoStrings
import dev.mimetix.tempo.core.i18n.resolveStrings
import dev.mimetix.tempo.core.ota.OtaStatus
import dev.mimetix.tempo.core.platform.KeepScreenOnEffect
import dev.mimetix.tempo.core.platform.getSystemLanguageCode
import dev.mimetix.tempo.core.platform.isDeviceScreenLocked
import dev.mimetix.tempo.domain.model.TimerRunState
import dev.mimetix.tempo.ui.TempoViewModel
import dev.mimetix.tempo.ui.settings.SettingsActions
import dev.mimetix.tempo.ui.settings.SettingsScreen
import dev.mimetix.tempo.ui.stats.StatsScreen
import dev.mimetix.tempo.ui.theme.LocalTempoPalette
import dev.mimetix.tempo.ui.theme.TempoTheme
import dev.mimetix.tempo.ui.timer.TimerActions
import dev.mimetix.tempo.ui.timer.TimerScreen

/**
 * The whole app: one view model, the theme for its settings and phase, the strings for its
 * language, and the header with the three tabs, hidden while the timer owns the screen.
 */
@Composable
fun App() {
    val viewModel: TempoViewModel = viewModel { TempoViewModel() }
    val settings by viewModel.settings.collectAsState()
    val timerState by viewModel.timerState.collectAsState()
    val otaStatus by viewModel.otaStatus.collectAsState()
    var selectedTab by rememberSaveable { mutableStateOf(TempoTab.TIMER) }

    // Leaving the app while a focus runs warns and may break the session; coming back reconciles.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> viewModel.onAppBackgrounded(isDeviceScreenLocked())
                Lifecycle.Event.ON_START -> viewModel.onAppForegrounded()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    KeepScreenOnEffect(timerState.runState == TimerRunState.RUNNING)

    val timerActions = remember(viewModel) {
        TimerActions(
            adjustDuration = AdjustCurrentDurationMinutes(viewModel),
            start = ToggleStartPause(viewModel),
            pauseResume = ToggleStartPauseAlt(viewModel),
            stopFocus = StopActiveFocusSession(viewModel),
            takeBreak = TakeBreakWithStatus(viewModel),
            finishWithStatus = FinishFocusWithStatus(viewModel),
            finishWithoutBreak = FinishFocusWithoutBreak(viewModel),
            extend = ExtendFocusSession(viewModel),
            skipBreak = SkipBreakToFocus(viewModel),
            stopBreak = StopBreakSessionAction(viewModel),
            startNextFocus = StartNextFocusSessionAction(viewModel),
            acknowledgeBroken = AcknowledgeBrokenSession(viewModel),
            selectQualityStatus = viewModel::selectQualityStatus,
            selectTag = viewModel::selectTag,
            createTag = viewModel::createTag,
            archiveTag = viewModel::archiveTag,
            updateNote = viewModel::updateSessionNote,
        )
    }
    val settingsActions = remember(viewModel) {
        SettingsActions(
            focusMinutes = UpdateFocusMinutes(viewModel),
            shortBreakMinutes = UpdateShortBreakMinutes(viewModel),
            longBreakMinutes = UpdateLongBreakMinutes(viewModel),
            sessionsBeforeLongBreak = UpdateSessionsBeforeLongBreak(viewModel),
            dailyGoalSessions = UpdateDailyGoalSessions(viewModel),
            autoStartBreaks = UpdateAutoStartBreaks(viewModel),
            autoStartFocus = UpdateAutoStartFocus(viewModel),
            soundAndHaptics = UpdateSoundAndHaptics(viewModel),
            theme = UpdateThemePreference(viewModel),
            language = UpdateLanguagePreference(viewModel),
            fastForward = ToggleFastForwardMode(viewModel),
            autoUpdate = UpdateAutoUpdateEnabled(viewModel),
            checkForUpdates = ManualCheckForUpdates(viewModel),
            downloadUpdate = TriggerOtaDownloadAlt(viewModel),
        )
    }

    TempoTheme(settings.themePreference, timerState.phase) {
        CompositionLocalProvider(
            LocalTempoStrings provides resolveStrings(settings.languagePreference, getSystemLanguageCode()),
        ) {
            val strings = LocalTempoStrings.current
            Surface(modifier = Modifier.fillMaxSize(), color = LocalTempoPalette.current.background) {
                Box(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
                    Column(modifier = Modifier.fillMaxSize()) {
                        if (!timerState.isChromeHidden) {
                            Text(
                                text = strings.brandName,
                                style = MaterialTheme.typography.titleLarge,
                                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                            )
                            TabRow(selectedTabIndex = selectedTab.ordinal) {
                                TempoTab.entries.forEach { tab ->
                                    Tab(
                                        selected = tab == selectedTab,
                                        onClick = { selectedTab = tab },
                                        text = {
                                            Text(
                                                when (tab) {
                                                    TempoTab.TIMER -> tab.label
                                                    TempoTab.STATS -> strings.summaryMenu
                                                    TempoTab.SETTINGS -> strings.settings
                                                },
                                            )
                                        },
                                    )
                                }
                            }
                        }
                        Box(modifier = Modifier.weight(1f)) {
                            // The timer owns the screen while chrome is hidden, whatever tab was open.
                            when (if (timerState.isChromeHidden) TempoTab.TIMER else selectedTab) {
                                TempoTab.TIMER -> {
                                    val tags by viewModel.tags.collectAsState()
                                    TimerScreen(timerState, tags, timerActions)
                                }
                                TempoTab.STATS -> {
                                    val summary by viewModel.statsSummary.collectAsState()
                                    StatsScreen(summary, DeleteSession(viewModel))
                                }
                                TempoTab.SETTINGS -> SettingsScreen(settings, otaStatus, settingsActions)
                            }
                        }
                    }
                    val status = otaStatus
                    if (status is OtaStatus.UpdateAvailable && status.showToast) {
                        UpdateToast(
                            versionName = status.info.versionName,
                            onUpdate = TriggerOtaDownload(viewModel),
                            onDismiss = DismissToast(viewModel),
                            modifier = Modifier.align(Alignment.BottomCenter),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun UpdateToast(versionName: String, onUpdate: () -> Unit, onDismiss: () -> Unit, modifier: Modifier) {
    val strings = LocalTempoStrings.current
    Card(modifier = modifier.fillMaxWidth().padding(16.dp)) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "${strings.updateAvailableMessage} · ${strings.newVersionLabel} $versionName",
                modifier = Modifier.weight(1f),
            )
            Button(onClick = onUpdate) { Text(strings.updateAction) }
            TextButton(onClick = onDismiss) { Text("✕") }
        }
    }
}
