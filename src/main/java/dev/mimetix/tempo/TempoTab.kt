/*
 * The app's three tabs, each with its English display label.
 */
package dev.mimetix.tempo

enum class TempoTab(val label: String) {
    TIMER("Timer"),
    STATS("Summary"),
    SETTINGS("Settings")
}
