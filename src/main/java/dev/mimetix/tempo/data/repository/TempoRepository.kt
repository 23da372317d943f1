package dev.mimetix.tempo.data.repository

import dev.mimetix.tempo.core.time.SystemTimeProvider
import dev.mimetix.tempo.core.time.TimeProvider
import dev.mimetix.tempo.data.local.TempoDatabase
import dev.mimetix.tempo.domain.engine.CompletedPhaseRecord
import dev.mimetix.tempo.domain.engine.PomodoroEngine
import dev.mimetix.tempo.domain.model.ActiveTimerState
import dev.mimetix.tempo.domain.model.FocusSession
import dev.mimetix.tempo.domain.model.StatsSummary
import dev.mimetix.tempo.domain.model.Tag
import dev.mimetix.tempo.domain.model.TimerSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Single source of truth for persisted app state.
 *
 * The repository owns persistence access and coordinates transitions that must
 * update derived state (like active timer/settings reconciliation) in one place.
 */
class TempoRepository(
  private val database: TempoDatabase = TempoDatabase(),
  val timeProvider: TimeProvider = SystemTimeProvider()
) {
  /**
   * Every mutator holds this lock so that each database write and its matching flow update happen
   * together, without interleaving with another mutation.
   */
  private val mutex = Mutex()

  private val _settings = MutableStateFlow(database.getSettings())
  /** Current persisted timer settings and durations. */
  val settings: StateFlow<TimerSettings> = _settings.asStateFlow()

  private val _tags = MutableStateFlow(database.getTags())
  /** Active tags available for phase attribution. */
  val tags: StateFlow<List<Tag>> = _tags.asStateFlow()

  private val _sessions = MutableStateFlow(database.getSessions())
  /** All persisted focus phase records. */
  val sessions: StateFlow<List<FocusSession>> = _sessions.asStateFlow()

  /**
   * Settings must be initialised before this line, because the stored timer state is loaded
   * against the current settings value.
   */
  private val _activeTimerState = MutableStateFlow(
    database.getActiveTimerState(_settings.value)
  )
  /** Current timer cycle state shared across screens. */
  val activeTimerState: StateFlow<ActiveTimerState> = _activeTimerState.asStateFlow()

  /**
   * Applies a settings transform and reconciles timer state if required.
   *
   * @param transform Function that receives current settings and returns the next settings snapshot.
   *
   * @return Persisted updated settings snapshot.
   */
  suspend fun updateSettings(transform: (TimerSettings) -> TimerSettings): TimerSettings {
    return mutex.withLock {
      val updated = transform(_settings.value)
      // The database write comes first. If it throws, the published settings stay at their
      // previous value.
      database.saveSettings(updated)
      _settings.value = updated

      val reconciledTimer = PomodoroEngine.applySettingsUpdate(
        state = _activeTimerState.value,
        newSettings = updated
      )
      // Timer state is written only when the engine actually changed it, which avoids a redundant
      // disk write on every settings edit.
      if (reconciledTimer != _activeTimerState.value) {
        database.saveActiveTimerState(reconciledTimer)
        _activeTimerState.value = reconciledTimer
      }
      updated
    }
  }

  /**
   * Persists and publishes the latest active timer snapshot.
   *
   * @param state Timer state snapshot to retain.
   * @param persistToDisk Whether the snapshot should be written to disk immediately.
   */
  suspend fun saveActiveTimerState(
    state: ActiveTimerState,
    persistToDisk: Boolean = true
  ) {
    mutex.withLock {
      // The flow is updated even when persistToDisk is false, so observers can be ahead of what is
      // stored until a later persisted save.
      _activeTimerState.value = state
      if (persistToDisk) {
        database.saveActiveTimerState(state)
      }
    }
  }

  /** Records one finalized focus/break phase and publishes the updated history. */
  suspend fun recordCompletedPhase(record: CompletedPhaseRecord): FocusSession {
    return mutex.withLock {
      val tag = record.tagId?.let { tagId ->
        _tags.value.firstOrNull { it.id == tagId }
      }
      val localDate = timeProvider.localDateFromEpochMillis(record.completedAtEpochMs)
      val session = database.insertSession(
        FocusSession(
          tagId = tag?.id ?: record.tagId,
          tagName = tag?.name,
          tagColorHex = tag?.colorHex,
          note = record.quickNote,
          phase = record.phase,
          plannedDurationSec = record.plannedDurationSec,
          actualDurationSec = record.actualDurationSec,
          startedAtEpochMs = record.startedAtEpochMs,
          completedAtEpochMs = record.completedAtEpochMs,
          localDate = localDate,
          status = record.status,
          qualityStatus = record.selfQualityStatus
        )
      )
      // History is reloaded from the database rather than appended, so the flow matches the stored
      // order and ids.
      _sessions.value = database.getSessions()
      session
    }
  }

  /** Deletes one stored phase record and refreshes history state. */
  suspend fun deleteSession(sessionId: Long) {
    mutex.withLock {
      database.deleteSession(sessionId)
      _sessions.value = database.getSessions()
    }
  }

  /**
   * Creates a new tag when the provided label is non-blank after trimming.
   *
   * @param name User-entered tag label.
   * @param colorHex Tag accent color.
   *
   * @return Inserted tag, or `null` when the name is blank.
   */
  suspend fun createTag(name: String, colorHex: Long): Tag? {
    return mutex.withLock {
      val trimmed = name.trim()
      // Blank names return null without touching the database or any state.
      if (trimmed.isEmpty()) {
        null
      } else {
        val created = database.insertTag(trimmed, colorHex)
        _tags.value = database.getTags()
        // A new tag becomes the selection only when nothing is selected yet.
        if (_activeTimerState.value.selectedTagId == null) {
          val updated = _activeTimerState.value.copy(selectedTagId = created.id)
          _activeTimerState.value = updated
          database.saveActiveTimerState(updated)
        }
        created
      }
    }
  }

  /**
   * Archives a tag and updates timer selection to a fallback active tag when needed.
   *
   * @param tagId Identifier of the tag being archived.
   */
  suspend fun archiveTag(tagId: Long) {
    mutex.withLock {
      database.archiveTag(tagId)
      _tags.value = database.getTags()
      val selectedTagId = _activeTimerState.value.selectedTagId
      if (selectedTagId == tagId) {
        // The first remaining active tag takes over, or the selection becomes null when none are
        // left.
        val fallbackTagId = _tags.value.firstOrNull()?.id
        val updatedTimer = _activeTimerState.value.copy(selectedTagId = fallbackTagId)
        _activeTimerState.value = updatedTimer
        database.saveActiveTimerState(updatedTimer)
      }
    }
  }

  /** Computes current summary metrics from repository-owned state. */
  fun computeCurrentStatsSummary(): StatsSummary {
    return PomodoroEngine.computeStatsSummary(
      sessions = _sessions.value,
      tags = _tags.value,
      todayDate = timeProvider.currentLocalDate(),
      dailyGoalSessions = _settings.value.dailyGoalSessions
    )
  }
}
