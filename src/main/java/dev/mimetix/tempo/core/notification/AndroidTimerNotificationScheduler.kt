package dev.mimetix.tempo.core.notification

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import dev.mimetix.tempo.core.time.DurationFormatter
import dev.mimetix.tempo.data.local.AndroidAppContextHolder
import dev.mimetix.tempo.domain.model.ActiveTimerState
import dev.mimetix.tempo.domain.model.PomodoroPhase

/**
 * Android implementation of [TimerNotificationScheduler].
 *
 * Architecture notes:
 *  - The ongoing countdown notification uses [NotificationCompat.Builder.setUsesChronometer]
 *    so the system renders the live ticking display(no background thread needed).
 *  - Completion / warning notifications use separate, non-persistent IDs so they
 *    don't clobber the ongoing timer notification.
 *  - Permission is a runtime gate on Android 13+; if not yet granted, notifications
 *    silently no-op until the user grants it.
 */
class AndroidTimerNotificationScheduler : TimerNotificationScheduler {
    /**
     * Re-read on every access and may be null until the holder is set, so init can skip channel
     * creation; each posting method calls ensureChannels again.
     */
    private val context: Context? get() = AndroidAppContextHolder.applicationContext

    /**
     * Starts true, so nothing gated on this flag is posted until the app reports it has gone to
     * the background.
     */
    private var isAppForeground: Boolean = true

    init {
        ensureChannels()
    }

    override fun setAppForegroundState(isForeground: Boolean) {
        isAppForeground = isForeground
        if (isForeground) {
            // Clean up any lingering notifications when returning to the app
            context?.let { ctx ->
                runCatching {
                    // Clears the countdown, the completion alert and the app-switch or
                    // session-broken alert.
                    NotificationManagerCompat.from(ctx).cancel(NOTIFICATION_ID_ONGOING)
                    NotificationManagerCompat.from(ctx).cancel(NOTIFICATION_ID_COMPLETED)
                    NotificationManagerCompat.from(ctx).cancel(NOTIFICATION_ID_APP_SWITCH)
                }
            }
        }
    }

    /**
     * Creates all notification channels required by Tempo.
     */
    private fun ensureChannels() {
        val ctx = context ?: return
        // Channels exist only on API 26+; older versions post without them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE)
            as? NotificationManager
            ?: return

        // Low importance keeps the countdown silent. Android ignores importance changes on an
        // existing channel, so a change here only affects fresh installs.
        val ongoingChannel = NotificationChannel(
            CHANNEL_ONGOING_ID,
            "Active Focus Timer",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Shows the active Pomodoro countdown timer"
            setShowBadge(false)
        }

        val alertsChannel = NotificationChannel(
            CHANNEL_ALERTS_ID,
            "Timer Completion & Focus Alerts",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Alerts when a session completes or when app-switching risks breaking focus"
            enableVibration(true)
        }

        // Creating a channel that already exists only updates its name and description, which
        // keeps the repeated calls harmless.
        manager.createNotificationChannel(ongoingChannel)
        manager.createNotificationChannel(alertsChannel)
    }

    /**
     * Returns true if the POST_NOTIFICATIONS permission is granted.
     * On Android < 13 this always returns true because the permission
     * is granted at install time.
     */
    private fun canPostNotifications(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            ctx,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * PendingIntent that opens the app's launch activity.
     */
    private fun launchPendingIntent(ctx: Context): PendingIntent? {
        // Null if the package has no launcher activity; callers then post with no tap action.
        val launchIntent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return null
        // Request code 0 is shared by every notification here, so they all reuse one PendingIntent
        // and UPDATE_CURRENT replaces its intent.
        return PendingIntent.getActivity(
            ctx,
            0,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Ensures the notification channels exist.
     */
    override fun requestPermissionIfNeeded() {
        // The permission request itself is not made here.
        ensureChannels()
    }

    /**
     * Called when the countdown timer is active/running.
     * Posts or updates a low-importance ongoing notification with chronometer.
     */
    override fun onTimerRunning(
        state: ActiveTimerState,
        tagName: String?,
        soundAndHapticsEnabled: Boolean,
    ) {
        // Only posts while backgrounded; in the foreground the app's own UI shows the timer.
        if (isAppForeground) return
        val ctx = context ?: return
        ensureChannels()

        if (!canPostNotifications(ctx)) return

        // Build the countdown target from the pre-computed end epoch or
        // compute it now relative to the system time.
        val targetEnd = state.targetEndEpochMs
            ?: (System.currentTimeMillis() + state.remainingMillis)

        // The count-down chronometer shows the time left until targetEnd. With no stored end,
        // 90_000 ms remaining at time T gives T + 90_000. OnlyAlertOnce keeps repeated updates
        // under the same ID from alerting again.
        val builder = NotificationCompat.Builder(ctx, CHANNEL_ONGOING_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("${state.phase.displayName} in progress")
            .setContentText(state.phase.subtitle)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setUsesChronometer(true)
            .setChronometerCountDown(true)
            .setWhen(targetEnd)
            .setShowWhen(true)

        val pending = launchPendingIntent(ctx)
        if (pending != null) {
            builder.setContentIntent(pending)
        }

        val notification = builder.build()
        runCatching {
            NotificationManagerCompat.from(ctx)
                .notify(NOTIFICATION_ID_ONGOING, notification)
        }
    }

    /**
     * Called when the timer is paused.
     * Posts a non-ongoing notification showing the remaining time.
     */
    override fun onTimerPaused(state: ActiveTimerState, tagName: String?) {
        if (isAppForeground) return
        val ctx = context ?: return
        ensureChannels()
        if (!canPostNotifications(ctx)) return

        val remainingFormatted = DurationFormatter.formatMmSs(state.remainingSeconds)

        // Reuses the ongoing ID, so this replaces the live countdown in place; not ongoing, so the
        // user can swipe it away.
        val builder = NotificationCompat.Builder(ctx, CHANNEL_ONGOING_ID)
            .setSmallIcon(android.R.drawable.ic_media_pause)
            .setContentTitle("${state.phase.displayName} paused (${remainingFormatted} left)")
            .setContentText("Tap to return to Tempo")
            .setOngoing(false)
            .setOnlyAlertOnce(true)

        val pending = launchPendingIntent(ctx)
        if (pending != null) {
            builder.setContentIntent(pending)
        }

        val notification = builder.build()
        runCatching {
            NotificationManagerCompat.from(ctx)
                .notify(NOTIFICATION_ID_ONGOING, notification)
        }
    }

    /**
     * Called when the timer is stopped / reset.
     * Removes the ongoing notification.
     */
    override fun onTimerStopped() {
        // No foreground check, so cancellation always runs. The completion alert is left in place.
        val ctx = context ?: return
        runCatching {
            NotificationManagerCompat.from(ctx).cancel(NOTIFICATION_ID_ONGOING)
            NotificationManagerCompat.from(ctx).cancel(NOTIFICATION_ID_APP_SWITCH)
        }
    }

    /**
     * Called when the current phase completes.
     * Posts a high-importance alert with a notification sound(unless silenced).
     */
    override fun notifyPhaseCompleted(
        completedPhase: PomodoroPhase,
        nextPhase: PomodoroPhase,
        soundAndHapticsEnabled: Boolean,
    ) {
        if (isAppForeground) return
        val ctx = context ?: return
        ensureChannels()

        if (!canPostNotifications(ctx)) return

        // Used as an expression, this must cover every PomodoroPhase, so adding a phase breaks the
        // build until it is handled here.
        val title = when (completedPhase) {
            PomodoroPhase.FOCUS -> "Focus session complete"
            PomodoroPhase.SHORT_BREAK -> "Short break finished"
            PomodoroPhase.LONG_BREAK -> "Long break finished"
        }
        val text = when (completedPhase) {
            PomodoroPhase.FOCUS -> "Extend your focus or take a break."
            PomodoroPhase.SHORT_BREAK, PomodoroPhase.LONG_BREAK -> "Ready for your next focus session."
        }

        val builder = NotificationCompat.Builder(ctx, CHANNEL_ALERTS_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        // Silence the alert when sound and haptics are turned off.
        if (!soundAndHapticsEnabled) {
            // Silences this notification even though the alerts channel has vibration enabled.
            builder.setSilent(true)
        }

        val pending = launchPendingIntent(ctx)
        if (pending != null) {
            builder.setContentIntent(pending)
        }

        // Cancel ongoing and post completion
        runCatching {
            // Removes the countdown first so a finished countdown doesn't stay next to the
            // completion alert.
            NotificationManagerCompat.from(ctx).cancel(NOTIFICATION_ID_ONGOING)
            NotificationManagerCompat.from(ctx)
                .notify(NOTIFICATION_ID_COMPLETED, builder.build())
        }
    }

    /**
     * Called during the app-switch warning grace period.
     * Posts a high-importance heads-up notification warning the user.
     */
    override fun notifyAppSwitchWarning(graceSeconds: Int) {
        // Unlike the other posting methods, this doesn't check the foreground flag.
        val ctx = context ?: return
        ensureChannels()
        if (!canPostNotifications(ctx)) return

        // graceSeconds appears only in the title, which is not updated while the grace period
        // runs.
        val builder = NotificationCompat.Builder(ctx, CHANNEL_ALERTS_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("Return to Tempo within ${graceSeconds}s")
            .setContentText("Switching to another app will break your active focus session.")
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        val pending = launchPendingIntent(ctx)
        if (pending != null) {
            builder.setContentIntent(pending)
        }

        runCatching {
            NotificationManagerCompat.from(ctx)
                .notify(NOTIFICATION_ID_APP_SWITCH, builder.build())
        }
    }

    /**
     * Cancels the app-switch warning notification.
     */
    override fun cancelAppSwitchWarning() {
        val ctx = context ?: return
        runCatching {
            NotificationManagerCompat.from(ctx)
                .cancel(NOTIFICATION_ID_APP_SWITCH)
        }
    }

    /**
     * Called when the focus session is broken.
     * Removes the ongoing notification and posts a break alert.
     */
    override fun notifySessionBroken() {
        if (isAppForeground) return
        val ctx = context ?: return
        ensureChannels()
        if (!canPostNotifications(ctx)) return

        // Default priority, while the other alerts use high.
        val builder = NotificationCompat.Builder(ctx, CHANNEL_ALERTS_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("Focus session broken")
            .setContentText("You switched away from Tempo while the screen was unlocked.")
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        val pending = launchPendingIntent(ctx)
        if (pending != null) {
            builder.setContentIntent(pending)
        }

        runCatching {
            // Posts under the app-switch ID, so this replaces any pending warning, and
            // cancelAppSwitchWarning or onTimerStopped also removes it.
            NotificationManagerCompat.from(ctx).cancel(NOTIFICATION_ID_ONGOING)
            NotificationManagerCompat.from(ctx)
                .notify(NOTIFICATION_ID_APP_SWITCH, builder.build())
        }
    }
}
