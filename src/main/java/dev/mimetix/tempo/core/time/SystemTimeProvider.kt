/*
 * Implements TimeProvider with the system clock and turns epoch milliseconds into a local date in
 * whatever zone the provider lambda returns.
 */
package dev.mimetix.tempo.core.time

import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

@OptIn(ExperimentalTime::class)
class SystemTimeProvider(
    private val timeZoneProvider: () -> TimeZone = { TimeZone.currentSystemDefault() },
) : TimeProvider {
    override fun nowEpochMillis(): Long = Clock.System.now().toEpochMilliseconds()

    override fun currentLocalDate(): LocalDate {
        return localDateFromEpochMillis(nowEpochMillis())
    }

    // The zone is fetched on each call, so a later change of default zone applies to later
    // conversions.
    override fun localDateFromEpochMillis(epochMillis: Long): LocalDate =
        Instant.fromEpochMilliseconds(epochMillis).toLocalDateTime(timeZoneProvider()).date
}
