/*
 * Exposes Android device state: a Compose effect keeps the screen awake while enabled, and two
 * helpers report whether the device is locked and give the lowercased default locale tag.
 */
package dev.mimetix.tempo.core.platform

import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import dev.mimetix.tempo.data.local.AndroidAppContextHolder
import java.util.Locale

@Composable
fun KeepScreenOnEffect(enabled: Boolean) {
    val view = LocalView.current
    
    DisposableEffect(view, enabled) {
        // Saved first so that disposal, including a rerun on a new view or enabled value, restores
        // the earlier flag instead of forcing false.
        val originalKeepScreenOn = view.keepScreenOn
        view.keepScreenOn = enabled
        
        onDispose {
            view.keepScreenOn = originalKeepScreenOn
        }
    }
}

fun isDeviceScreenLocked(): Boolean {
    val context = AndroidAppContextHolder.applicationContext ?: return false
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
    val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
    // A missing context or service counts as unlocked, while a screen that is off counts as locked
    // even when no keyguard is shown.
    val isInteractive = powerManager?.isInteractive ?: true
    val isKeyguardLocked = keyguardManager?.isKeyguardLocked ?: false
    return !isInteractive || isKeyguardLocked
}

fun getSystemLanguageCode(): String {
    val tag = Locale.getDefault().toLanguageTag()
    return tag.lowercase()
}
