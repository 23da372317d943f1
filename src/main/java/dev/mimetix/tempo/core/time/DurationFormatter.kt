/*
 * Formats second counts as clock text or short human text and builds runs of calendar dates;
 * negative seconds clamp to zero.
 */
package dev.mimetix.tempo.core.time

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlinx.datetime.plus

object DurationFormatter {
    fun formatMmSs(totalSeconds: Int): String {
        val clampedSeconds = totalSeconds.coerceAtLeast(0)
        val hours = clampedSeconds / 3600
        val minutes = (clampedSeconds % 3600) / 60
        val seconds = clampedSeconds % 60
        // Hours appear only when nonzero: 3725 gives 1:02:05, while 125 gives 02:05.
        return if (hours > 0) {
            "$hours:${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}"
        } else {
            "${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}"
        }
    }

    fun formatHumanDuration(totalSeconds: Int): String {
        // Leftover seconds are dropped: 3659 seconds gives 60 minutes, so "1h", and anything under
        // a minute gives "0m".
        val totalMinutes = totalSeconds.coerceAtLeast(0) / 60
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        return if (hours > 0 && minutes > 0) {
            "${hours}h ${minutes}m"
        } else if (hours > 0) {
            "${hours}h"
        } else {
            "${minutes}m"
        }
    }

    fun previousDays(endDate: LocalDate, count: Int): List<LocalDate> {
        require(count > 0) { "Count must be positive" }
        // Oldest first and ending at endDate: a count of 3 yields endDate-2, endDate-1, endDate.
        return (count - 1 downTo 0).map { dayOffset ->
            endDate.minus(DatePeriod(days = dayOffset))
        }
    }

    fun nextDay(date: LocalDate): LocalDate {
        return date.plus(DatePeriod(days = 1))
    }
}
