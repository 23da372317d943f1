/*
 * Persists tags, finished focus sessions, timer settings and one running-timer snapshot in a
 * SQLite file opened through the bundled driver, and falls back to an in-memory store when the
 * file cannot be opened. Each public method first checks fallbackStore and, when it exists, hands
 * the call to the matching InMemoryFallbackStore method, so exactly one of connection and
 * fallbackStore is non-null for the life of the object. With a connection, the constructor creates
 * or upgrades the schema and then seeds default tags, and each later call prepares, binds and
 * steps its own statement. Enums are stored by name and booleans as 0 or 1, and reads turn unknown
 * or null values into defaults instead of failing.
 */
package dev.mimetix.tempo.data.local

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import dev.mimetix.tempo.domain.engine.PomodoroEngine
import dev.mimetix.tempo.domain.model.ActiveTimerState
import dev.mimetix.tempo.domain.model.FocusQualityStatus
import dev.mimetix.tempo.domain.model.FocusSession
import dev.mimetix.tempo.domain.model.LanguagePreference
import dev.mimetix.tempo.domain.model.PomodoroPhase
import dev.mimetix.tempo.domain.model.SessionStatus
import dev.mimetix.tempo.domain.model.Tag
import dev.mimetix.tempo.domain.model.ThemePreference
import dev.mimetix.tempo.domain.model.TimerRunState
import dev.mimetix.tempo.domain.model.TimerSettings
import kotlinx.datetime.LocalDate

/**
 * dbPath goes to the driver unchanged; the object owns the connection it opens, and in fallback
 * mode all data lives only as long as this instance.
 */
class TempoDatabase(dbPath: String = defaultDatabasePath()) {

    /**
     * runCatching turns any failure to open the file into null instead of an exception, so
     * construction does not fail because of the path; that null selects the fallback on the next
     * line.
     */
    private val connection = runCatching { BundledSQLiteDriver().open(dbPath) }.getOrNull()
    /**
     * Built only when no connection exists, so a method that has passed the fallbackStore check
     * can rely on a connection, which is why insertTag and insertSession use connection!!.
     */
    private val fallbackStore = if (connection == null) InMemoryFallbackStore() else null

    /**
     * The schema must exist before seeding because seedDefaultsIfNeeded counts rows in tags;
     * swapping the two calls would fail on a fresh file.
     */
    init {
        connection?.let { conn ->
            initializeSchema(conn)
            seedDefaultsIfNeeded(conn)
        }
    }

    /**
     * Runs on every open and is repeatable: each CREATE uses IF NOT EXISTS and each ALTER is
     * wrapped in runCatching, so the CREATE statements give new files the current shape and the
     * ALTERs bring older tables up to it.
     */
    private fun initializeSchema(conn: SQLiteConnection) {
        conn.execSQL(
            """
            CREATE TABLE IF NOT EXISTS tags (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT NOT NULL,
                color_hex INTEGER NOT NULL,
                is_archived INTEGER NOT NULL DEFAULT 0,
                sort_order INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent(),
        )

        // Each session row carries its own tag name and color next to tag_id, which has no foreign
        // key, so a session can be shown without joining tags. Times are epoch milliseconds and
        // local_date holds LocalDate's text form.
        conn.execSQL(
            """
            CREATE TABLE IF NOT EXISTS focus_sessions (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                tag_id INTEGER,
                tag_name TEXT,
                tag_color_hex INTEGER,
                note TEXT NOT NULL,
                phase TEXT NOT NULL,
                planned_duration_sec INTEGER NOT NULL,
                actual_duration_sec INTEGER NOT NULL,
                started_at_epoch_ms INTEGER NOT NULL,
                completed_at_epoch_ms INTEGER NOT NULL,
                local_date TEXT NOT NULL,
                status TEXT NOT NULL,
                quality_status TEXT
            )
            """.trimIndent(),
        )

        // Column additions for older databases; they fail harmlessly when the column already exists.
        runCatching {
            conn.execSQL("ALTER TABLE focus_sessions ADD COLUMN quality_status TEXT")
        }

        // CHECK (id = 1) limits the table to a single row, which getSettings and saveSettings
        // always address as id 1.
        conn.execSQL(
            """
            CREATE TABLE IF NOT EXISTS timer_settings (
                id INTEGER PRIMARY KEY CHECK (id = 1),
                focus_minutes INTEGER NOT NULL,
                short_break_minutes INTEGER NOT NULL,
                long_break_minutes INTEGER NOT NULL,
                sessions_before_long_break INTEGER NOT NULL,
                daily_goal_sessions INTEGER NOT NULL,
                auto_start_breaks INTEGER NOT NULL,
                auto_start_focus INTEGER NOT NULL,
                sound_and_haptics_enabled INTEGER NOT NULL,
                theme_preference TEXT NOT NULL,
                fast_forward_enabled INTEGER NOT NULL DEFAULT 0,
                language_preference TEXT NOT NULL DEFAULT 'SYSTEM'
            )
            """.trimIndent(),
        )

        runCatching {
            conn.execSQL("ALTER TABLE timer_settings ADD COLUMN fast_forward_enabled INTEGER NOT NULL DEFAULT 0")
        }

        runCatching {
            conn.execSQL("ALTER TABLE timer_settings ADD COLUMN language_preference TEXT NOT NULL DEFAULT 'SYSTEM'")
        }

        // auto_update_enabled is not in the CREATE statement above, so this ALTER is how new and
        // old files both gain the column; getSettings and saveSettings name it, and its default of
        // 1 agrees with the read that treats null as enabled.
        runCatching {
            conn.execSQL("ALTER TABLE timer_settings ADD COLUMN auto_update_enabled INTEGER NOT NULL DEFAULT 1")
        }

        // Holds at most one row, id 1, describing the timer in progress; saveActiveTimerState
        // rewrites it whole. The epoch columns may be null when no start or target time is set.
        conn.execSQL(
            """
            CREATE TABLE IF NOT EXISTS active_timer_snapshot (
                id INTEGER PRIMARY KEY CHECK (id = 1),
                phase TEXT NOT NULL,
                run_state TEXT NOT NULL,
                completed_focus_in_cycle INTEGER NOT NULL,
                total_phase_duration_sec INTEGER NOT NULL,
                remaining_millis INTEGER NOT NULL,
                phase_started_at_epoch_ms INTEGER,
                target_end_epoch_ms INTEGER,
                selected_tag_id INTEGER,
                session_note TEXT NOT NULL,
                selected_quality_status TEXT,
                is_extended INTEGER NOT NULL DEFAULT 0,
                session_accumulated_sec INTEGER NOT NULL DEFAULT 0,
                completed_automatically INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent(),
        )

        runCatching {
            conn.execSQL("ALTER TABLE active_timer_snapshot ADD COLUMN selected_quality_status TEXT")
        }

        runCatching {
            conn.execSQL("ALTER TABLE active_timer_snapshot ADD COLUMN is_extended INTEGER NOT NULL DEFAULT 0")
        }

        runCatching {
            conn.execSQL("ALTER TABLE active_timer_snapshot ADD COLUMN session_accumulated_sec INTEGER NOT NULL DEFAULT 0")
        }

        runCatching {
            conn.execSQL("ALTER TABLE active_timer_snapshot ADD COLUMN completed_automatically INTEGER NOT NULL DEFAULT 0")
        }
    }

    /**
     * Seeds DEFAULT_TAGS only when tags has no rows at all, archived ones included, so archiving
     * every tag does not bring the defaults back. On a fresh file they get sort_order 0 to 3.
     */
    private fun seedDefaultsIfNeeded(conn: SQLiteConnection) {
        // COUNT(*) always yields one row; the 0L branch covers only a step that returns false.
        val tagCount = conn.prepare("SELECT COUNT(*) FROM tags").use { statement ->
            if (statement.step()) statement.getLong(0) else 0L
        }

        if (tagCount == 0L) {
            DEFAULT_TAGS.forEach { (name, colorHex, sortOrder) ->
                conn.prepare(
                    "INSERT INTO tags (name, color_hex, is_archived, sort_order) VALUES (?, ?, 0, ?)",
                ).use { st ->
                    st.bindText(1, name)
                    st.bindLong(2, colorHex)
                    st.bindLong(3, sortOrder.toLong())
                    st.step()
                }
            }
        }
    }

    /**
     * Rows are ordered by sort_order, then id, so tags with equal sort_order keep insertion order.
     * With includeArchived false the archived rows are filtered out in SQL; the fallback filters
     * the same way in memory.
     */
    fun getTags(includeArchived: Boolean = false): List<Tag> {
        fallbackStore?.let { return it.getTags(includeArchived) }

        val conn = connection ?: return emptyList()
        val query = buildString {
            append("SELECT id, name, color_hex, is_archived, sort_order FROM tags")
            if (!includeArchived) append(" WHERE is_archived = 0")
            append(" ORDER BY sort_order ASC, id ASC")
        }

        val items = mutableListOf<Tag>()
        conn.prepare(query).use { statement ->
            while (statement.step()) {
                // SQLite has no boolean type, so is_archived counts any nonzero value as true, and
                // sort_order narrows from Long to Int.
                items += Tag(
                    id = statement.getLong(0),
                    name = statement.getText(1),
                    colorHex = statement.getLong(2),
                    isArchived = statement.getLong(3) != 0L,
                    sortOrder = statement.getLong(4).toInt(),
                )
            }
        }

        return items
    }

    fun insertTag(name: String, colorHex: Long): Tag {
        fallbackStore?.let { return it.insertTag(name, colorHex) }

        val conn = connection!!
        // The next order is the count of all tags, archived ones included; after seeding and no
        // other inserts the new tag gets 4. This stays above the highest order only while orders
        // run 0 to n-1, as seeding and this method assign them.
        val nextSortOrder = getTags(includeArchived = true).size

        conn.prepare(
            "INSERT INTO tags (name, color_hex, is_archived, sort_order) VALUES (?, ?, 0, ?)",
        ).use { statement ->
            statement.bindText(1, name.trim())
            statement.bindLong(2, colorHex)
            statement.bindLong(3, nextSortOrder.toLong())
            statement.step()
        }

        // last_insert_rowid is tracked per connection, so it returns the id of the insert just
        // above as long as no other insert runs on this connection in between.
        val id = conn.prepare("SELECT last_insert_rowid()").use { statement ->
            if (statement.step()) statement.getLong(0) else 0L
        }

        // Built from the trimmed name and the computed order rather than read back, so it matches
        // the stored row field for field.
        return Tag(
            id = id,
            name = name.trim(),
            colorHex = colorHex,
            isArchived = false,
            sortOrder = nextSortOrder,
        )
    }

    /**
     * Archiving only sets the flag; the row stays, so sessions keep their tag_id and
     * getTags(includeArchived = true) still lists the tag. An unknown id changes nothing in either
     * store.
     */
    fun archiveTag(tagId: Long) {
        fallbackStore?.let {
            it.archiveTag(tagId)
            return
        }

        val conn = connection ?: return
        conn.prepare("UPDATE tags SET is_archived = 1 WHERE id = ?").use { statement ->
            statement.bindLong(1, tagId)
            statement.step()
        }
    }

    /**
     * Newest completion first, with id breaking ties between equal completion times; the fallback
     * sorts on the same two keys, so both stores give the same order.
     */
    fun getSessions(): List<FocusSession> {
        fallbackStore?.let { return it.getSessions() }

        val conn = connection ?: return emptyList()
        val sessions = mutableListOf<FocusSession>()

        conn.prepare(
            """
            SELECT id, tag_id, tag_name, tag_color_hex, note, phase,
                   planned_duration_sec, actual_duration_sec,
                   started_at_epoch_ms, completed_at_epoch_ms, local_date, status,
                   quality_status
            FROM focus_sessions
            ORDER BY completed_at_epoch_ms DESC, id DESC
            """.trimIndent(),
        ).use { statement ->
            while (statement.step()) {
                // Null tag columns map to null. Text that names no enum constant falls back to
                // FOCUS or COMPLETED, and an unparseable date falls back to a fixed date, so one
                // bad row does not fail the whole read. An unknown quality_status becomes null,
                // the same as a missing one.
                sessions += FocusSession(
                    id = statement.getLong(0),
                    tagId = if (statement.isNull(1)) null else statement.getLong(1),
                    tagName = if (statement.isNull(2)) null else statement.getText(2),
                    tagColorHex = if (statement.isNull(3)) null else statement.getLong(3),
                    note = statement.getText(4),
                    phase = runCatching { PomodoroPhase.valueOf(statement.getText(5)) }.getOrDefault(PomodoroPhase.FOCUS),
                    plannedDurationSec = statement.getLong(6).toInt(),
                    actualDurationSec = statement.getLong(7).toInt(),
                    startedAtEpochMs = statement.getLong(8),
                    completedAtEpochMs = statement.getLong(9),
                    localDate = runCatching { LocalDate.parse(statement.getText(10)) }.getOrElse { LocalDate(2026, 1, 1) },
                    status = runCatching { SessionStatus.valueOf(statement.getText(11)) }.getOrDefault(SessionStatus.COMPLETED),
                    qualityStatus = if (statement.isNull(12)) null else runCatching { FocusQualityStatus.valueOf(statement.getText(12)) }.getOrNull(),
                )
            }
        }

        return sessions
    }

    /**
     * The id on the incoming session is ignored; SQLite assigns a new one and only the returned
     * copy carries it, so callers should keep the return value.
     */
    fun insertSession(session: FocusSession): FocusSession {
        fallbackStore?.let { return it.insertSession(session) }

        val conn = connection!!

        conn.prepare(
            """
            INSERT INTO focus_sessions (
                tag_id, tag_name, tag_color_hex, note, phase,
                planned_duration_sec, actual_duration_sec,
                started_at_epoch_ms, completed_at_epoch_ms, local_date, status, quality_status
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent(),
        ).use { statement ->
            if (session.tagId != null) statement.bindLong(1, session.tagId) else statement.bindNull(1)
            if (session.tagName != null) statement.bindText(2, session.tagName) else statement.bindNull(2)
            if (session.tagColorHex != null) statement.bindLong(3, session.tagColorHex) else statement.bindNull(3)
            statement.bindText(4, session.note)
            statement.bindText(5, session.phase.name)
            statement.bindLong(6, session.plannedDurationSec.toLong())
            statement.bindLong(7, session.actualDurationSec.toLong())
            statement.bindLong(8, session.startedAtEpochMs)
            statement.bindLong(9, session.completedAtEpochMs)
            // LocalDate.toString writes the ISO form that LocalDate.parse in getSessions reads
            // back.
            statement.bindText(10, session.localDate.toString())
            statement.bindText(11, session.status.name)
            if (session.qualityStatus != null) statement.bindText(12, session.qualityStatus.name) else statement.bindNull(12)
            statement.step()
        }

        val id = conn.prepare("SELECT last_insert_rowid()").use { statement ->
            if (statement.step()) statement.getLong(0) else 0L
        }

        return session.copy(id = id)
    }

    /**
     * Deleting an id that does not exist changes nothing in either store.
     */
    fun deleteSession(sessionId: Long) {
        fallbackStore?.let {
            it.deleteSession(sessionId)
            return
        }

        val conn = connection ?: return
        conn.prepare("DELETE FROM focus_sessions WHERE id = ?").use { statement ->
            statement.bindLong(1, sessionId)
            statement.step()
        }
    }

    /**
     * Returns TimerSettings defaults until a row with id 1 has been saved.
     */
    fun getSettings(): TimerSettings {
        fallbackStore?.let { return it.getSettings() }

        val conn = connection ?: return TimerSettings()
        conn.prepare(
            """
            SELECT focus_minutes, short_break_minutes, long_break_minutes,
                   sessions_before_long_break, daily_goal_sessions,
                   auto_start_breaks, auto_start_focus, sound_and_haptics_enabled,
                   theme_preference, fast_forward_enabled, language_preference,
                   auto_update_enabled
            FROM timer_settings
            WHERE id = 1
            """.trimIndent(),
        ).use { statement ->
            if (statement.step()) {
                // Read once as nullable text so the when below can tell a missing value from an
                // unknown one; both end as SYSTEM through the elvis.
                val languageRaw = if (statement.isNull(10)) null else statement.getText(10)
                // Any nonzero value counts as true. fast_forward_enabled reads null as false while
                // auto_update_enabled reads null as true, matching their column defaults of 0 and
                // 1.
                return TimerSettings(
                    focusMinutes = statement.getLong(0).toInt(),
                    shortBreakMinutes = statement.getLong(1).toInt(),
                    longBreakMinutes = statement.getLong(2).toInt(),
                    sessionsBeforeLongBreak = statement.getLong(3).toInt(),
                    dailyGoalSessions = statement.getLong(4).toInt(),
                    autoStartBreaks = statement.getLong(5) != 0L,
                    autoStartFocus = statement.getLong(6) != 0L,
                    soundAndHapticsEnabled = statement.getLong(7) != 0L,
                    themePreference = runCatching { ThemePreference.valueOf(statement.getText(8)) }.getOrDefault(ThemePreference.SYSTEM),
                    fastForwardEnabled = !statement.isNull(9) && statement.getLong(9) != 0L,
                    // A stored "ZH" value maps to simplified Chinese.
                    languagePreference = when (languageRaw) {
                        "ZH" -> LanguagePreference.ZH_HANS
                        null -> null
                        else -> runCatching { LanguagePreference.valueOf(languageRaw) }.getOrNull()
                    } ?: LanguagePreference.SYSTEM,
                    autoUpdateEnabled = statement.isNull(11) || statement.getLong(11) != 0L,
                )
            }
        }

        return TimerSettings()
    }

    /**
     * INSERT OR REPLACE on the fixed id 1 overwrites the single row, so two saves leave one row
     * holding the second settings. Every column is listed; a column left out here would fall back
     * to its default on each save.
     */
    fun saveSettings(settings: TimerSettings) {
        fallbackStore?.let {
            it.saveSettings(settings)
            return
        }

        val conn = connection ?: return
        conn.prepare(
            """
            INSERT OR REPLACE INTO timer_settings (
                id, focus_minutes, short_break_minutes, long_break_minutes,
                sessions_before_long_break, daily_goal_sessions,
                auto_start_breaks, auto_start_focus, sound_and_haptics_enabled,
                theme_preference, fast_forward_enabled, language_preference,
                auto_update_enabled
            ) VALUES (1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent(),
        ).use { statement ->
            statement.bindLong(1, settings.focusMinutes.toLong())
            statement.bindLong(2, settings.shortBreakMinutes.toLong())
            statement.bindLong(3, settings.longBreakMinutes.toLong())
            statement.bindLong(4, settings.sessionsBeforeLongBreak.toLong())
            statement.bindLong(5, settings.dailyGoalSessions.toLong())
            statement.bindLong(6, if (settings.autoStartBreaks) 1L else 0L)
            statement.bindLong(7, if (settings.autoStartFocus) 1L else 0L)
            statement.bindLong(8, if (settings.soundAndHapticsEnabled) 1L else 0L)
            statement.bindText(9, settings.themePreference.name)
            statement.bindLong(10, if (settings.fastForwardEnabled) 1L else 0L)
            // Writes the enum name, so a stored ZH_HANS is read back by the general valueOf branch
            // in getSettings rather than the "ZH" case.
            statement.bindText(11, settings.languagePreference.name)
            statement.bindLong(12, if (settings.autoUpdateEnabled) 1L else 0L)
            statement.step()
        }
    }

    /**
     * With no saved snapshot, the state comes from PomodoroEngine.initialState using the settings
     * passed in, so the caller chooses which settings seed a fresh timer.
     */
    fun getActiveTimerState(defaultSettings: TimerSettings): ActiveTimerState {
        fallbackStore?.let { return it.getActiveTimerState(defaultSettings) }

        val conn = connection ?: return PomodoroEngine.initialState(defaultSettings)
        conn.prepare(
            """
            SELECT phase, run_state, completed_focus_in_cycle,
                   total_phase_duration_sec, remaining_millis,
                   phase_started_at_epoch_ms, target_end_epoch_ms,
                   selected_tag_id, session_note, selected_quality_status, is_extended,
                   session_accumulated_sec, completed_automatically
            FROM active_timer_snapshot
            WHERE id = 1
            """.trimIndent(),
        ).use { statement ->
            if (statement.step()) {
                // Unknown phase or run_state text falls back to FOCUS or IDLE.
                // session_accumulated_sec and completed_automatically also read null as 0 and
                // false.
                return ActiveTimerState(
                    phase = runCatching { PomodoroPhase.valueOf(statement.getText(0)) }
                        .getOrDefault(PomodoroPhase.FOCUS),
                    runState = runCatching { TimerRunState.valueOf(statement.getText(1)) }
                        .getOrDefault(TimerRunState.IDLE),
                    completedFocusInCycle = statement.getLong(2).toInt(),
                    totalPhaseDurationSec = statement.getLong(3).toInt(),
                    remainingMillis = statement.getLong(4),
                    phaseStartedAtEpochMs = if (statement.isNull(5)) null else statement.getLong(5),
                    targetEndEpochMs = if (statement.isNull(6)) null else statement.getLong(6),
                    selectedTagId = if (statement.isNull(7)) null else statement.getLong(7),
                    sessionNote = statement.getText(8),
                    selectedQualityStatus = if (statement.isNull(9)) null else runCatching {
                        FocusQualityStatus.valueOf(statement.getText(9))
                    }.getOrNull(),
                    isExtended = statement.getLong(10) != 0L,
                    sessionAccumulatedSec = if (statement.isNull(11)) 0 else statement.getLong(11).toInt(),
                    completedAutomatically = !statement.isNull(12) && statement.getLong(12) != 0L,
                )
            }
        }

        return PomodoroEngine.initialState(defaultSettings)
    }

    /**
     * Replaces row 1 whole, so the latest call wins; bind positions 1 to 13 follow the column list
     * after the literal id.
     */
    fun saveActiveTimerState(state: ActiveTimerState) {
        fallbackStore?.let {
            it.saveActiveTimerState(state)
            return
        }

        val conn = connection ?: return
        conn.prepare(
            """
            INSERT OR REPLACE INTO active_timer_snapshot (
                id, phase, run_state, completed_focus_in_cycle,
                total_phase_duration_sec, remaining_millis,
                phase_started_at_epoch_ms, target_end_epoch_ms,
                selected_tag_id, session_note, selected_quality_status, is_extended,
                session_accumulated_sec, completed_automatically
            ) VALUES (1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent(),
        ).use { statement ->
            statement.bindText(1, state.phase.name)
            statement.bindText(2, state.runState.name)
            statement.bindLong(3, state.completedFocusInCycle.toLong())
            statement.bindLong(4, state.totalPhaseDurationSec.toLong())
            statement.bindLong(5, state.remainingMillis)
            if (state.phaseStartedAtEpochMs != null) statement.bindLong(6, state.phaseStartedAtEpochMs) else statement.bindNull(6)
            if (state.targetEndEpochMs != null) statement.bindLong(7, state.targetEndEpochMs) else statement.bindNull(7)
            if (state.selectedTagId != null) statement.bindLong(8, state.selectedTagId) else statement.bindNull(8)
            statement.bindText(9, state.sessionNote)
            if (state.selectedQualityStatus != null) statement.bindText(10, state.selectedQualityStatus.name) else statement.bindNull(10)
            statement.bindLong(11, if (state.isExtended) 1L else 0L)
            statement.bindLong(12, state.sessionAccumulatedSec.toLong())
            statement.bindLong(13, if (state.completedAutomatically) 1L else 0L)
            statement.step()
        }
    }

    /**
     * Closes the SQLite connection if one was opened; in fallback mode there is nothing to
     * release, and the in-memory data stays until the object is discarded.
     */
    fun close() {
        connection?.close()
    }

    /**
     * Reproduces the SQLite behaviour with plain lists and fields, using counters that hand out
     * ids from 1 like AUTOINCREMENT. It starts with the same default tags as a fresh database,
     * with ids 1 to 4, and nothing in it outlives the instance.
     */
    private class InMemoryFallbackStore {
        private var nextTagId = 1L
        private var nextSessionId = 1L

        private val tags = mutableListOf<Tag>()
        private val sessions = mutableListOf<FocusSession>()
        private var settings = TimerSettings()
        private var activeTimer: ActiveTimerState? = null

        init {
            DEFAULT_TAGS.forEach { (name, color, sortOrder) ->
                tags += Tag(
                    id = nextTagId++,
                    name = name,
                    colorHex = color,
                    isArchived = false,
                    sortOrder = sortOrder,
                )
            }
        }

        /**
         * toList and filter both return new lists, so callers cannot change the internal list
         * through the result.
         */
        fun getTags(includeArchived: Boolean): List<Tag> =
            if (includeArchived) tags.toList() else tags.filter { !it.isArchived }

        /**
         * sortOrder is tags.size, the same count-based rule the SQLite path uses.
         */
        fun insertTag(name: String, colorHex: Long): Tag {
            val tag = Tag(
                id = nextTagId++,
                name = name.trim(),
                colorHex = colorHex,
                isArchived = false,
                sortOrder = tags.size,
            )
            tags += tag
            return tag
        }

        fun archiveTag(tagId: Long) {
            val index = tags.indexOfFirst { it.id == tagId }
            // copy keeps id and order and replaces the element at its index, so list order is
            // unchanged.
            if (index >= 0) tags[index] = tags[index].copy(isArchived = true)
        }

        /**
         * Sorts a new list on each call; the stored list stays in insertion order.
         */
        fun getSessions(): List<FocusSession> =
            sessions.sortedWith(compareByDescending<FocusSession> { it.completedAtEpochMs }.thenByDescending { it.id })

        fun insertSession(session: FocusSession): FocusSession {
            // The incoming id is discarded, as in the SQLite path, and the counter assigns the
            // next one.
            val saved = session.copy(id = nextSessionId++)
            sessions += saved
            return saved
        }

        fun deleteSession(sessionId: Long) {
            sessions.removeAll { it.id == sessionId }
        }

        fun getSettings(): TimerSettings = settings

        fun saveSettings(updated: TimerSettings) {
            settings = updated
        }

        /**
         * Returns the default-based state until the first save; after that, defaultSettings is
         * ignored.
         */
        fun getActiveTimerState(defaultSettings: TimerSettings): ActiveTimerState =
            activeTimer ?: PomodoroEngine.initialState(defaultSettings)

        fun saveActiveTimerState(state: ActiveTimerState) {
            activeTimer = state
        }
    }

    companion object {
        /**
         * Each Triple is name, color value and sort order, destructured in that order by both
         * seeding paths.
         */
        private val DEFAULT_TAGS = listOf(
            Triple("Deep Work", 0xFFE06D53L, 0),
            Triple("Coding", 0xFF2A9D8FL, 1),
            Triple("Writing", 0xFFD99B26L, 2),
            Triple("Learning", 0xFF5C6BC0L, 3),
        )
    }
}
