package dev.mimetix.tempo.core.notification

/** Notification IDs. */
internal const val NOTIFICATION_ID_ONGOING = 1001
/**
 * Keep these distinct: posting with an ID already on screen replaces that notification.
 */
internal const val NOTIFICATION_ID_COMPLETED = 1002
internal const val NOTIFICATION_ID_APP_SWITCH = 1003

/** Notification channel IDs. */
internal const val CHANNEL_ONGOING_ID = "tempo_timer_ongoing"
internal const val CHANNEL_ALERTS_ID = "tempo_timer_alerts"

/**
 * Factory function — returns the app's Android [TimerNotificationScheduler] implementation.
 */
fun createPlatformNotificationScheduler(): TimerNotificationScheduler = AndroidTimerNotificationScheduler()
