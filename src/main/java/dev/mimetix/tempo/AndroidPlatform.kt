/*
 * Supplies the Platform name for Android, built from the device's SDK level.
 */
package dev.mimetix.tempo

import android.os.Build

class AndroidPlatform : Platform {
    /**
     * Computed once per instance, e.g. "Android 34" on API 34.
     */
    override val name: String = "Android ${Build.VERSION.SDK_INT}"
}
