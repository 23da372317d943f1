/*
 * Lists five timer stages as plain constants with no data or behavior.
 */
package dev.mimetix.tempo.ui.timer

enum class TimerStage {
    IDLE_DESK,
    IMMERSIVE_FOCUS,
    STOP_DECISION,
    BREAK_SESSION,
    BROKEN_SESSION,
}
