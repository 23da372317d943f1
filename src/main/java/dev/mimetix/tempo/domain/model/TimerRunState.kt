/*
 * The states a timer can be in: idle, running, paused, awaiting a decision or broken.
 */
package dev.mimetix.tempo.domain.model

enum class TimerRunState {
    IDLE,
    RUNNING,
    PAUSED,
    AWAITING_DECISION,
    BROKEN,
}
