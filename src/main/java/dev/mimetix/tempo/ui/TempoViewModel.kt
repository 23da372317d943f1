package dev.mimetix.tempo.ui

/**
 * Must match APP_SWITCH_GRACE_SECONDS: 7_000 ms is 7 seconds.
 */
private const val APP_SWITCH_GRACE_MILLIS = 7_000L

private const val APP_SWITCH_GRACE_SECONDS = 7
