/*
 * Abstracts the current instant and its conversion to calendar dates so callers can swap the
 * source.
 */
package dev.mimetix.tempo.core.time

import kotlinx.datetime.LocalDate

interface TimeProvider {
    fun nowEpochMillis(): Long

    fun currentLocalDate(): LocalDate

    fun localDateFromEpochMillis(epochMillis: Long): LocalDate
}
