package dev.mimetix.tempo.data.local

import android.content.Context

/** Holds the application [Context] for Android platform code. */
object AndroidAppContextHolder {
    /**
     * Volatile makes a write visible to readers on other threads. It is null until set.
     */
    @Volatile
    var applicationContext: Context? = null
}
