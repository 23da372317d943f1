/*
 * Names the three status values a session record can carry.
 */
package dev.mimetix.tempo.domain.model

enum class SessionStatus {
    COMPLETED,
    PARTIAL,
    SKIPPED
}
