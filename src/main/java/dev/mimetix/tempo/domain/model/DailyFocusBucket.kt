/*
 * Holds one day's focus totals, with whole minutes derived from the stored seconds.
 */
package dev.mimetix.tempo.domain.model

import kotlinx.datetime.LocalDate

data class DailyFocusBucket(
    val date: LocalDate,
    val focusSeconds: Int,
    val completedFocusSessions: Int,
) {
    /**
     * Integer division truncates, so 119 seconds gives 1 minute and anything under 60 gives 0.
     */
    val focusMinutes: Int get() = focusSeconds / 60
}
