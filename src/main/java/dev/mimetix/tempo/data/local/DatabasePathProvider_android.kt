package dev.mimetix.tempo.data.local

import java.io.File

/**
 * Returns the filesystem path for the database on Android.
 *
 * Falls back to a temporary directory when [AndroidAppContextHolder.applicationContext]
 * has not been set yet.
 */
fun defaultDatabasePath(): String {
    // Read once so the null check and the use see the same value.
    val ctx = AndroidAppContextHolder.applicationContext

    if (ctx != null) {
        // getDatabasePath() returns the app's databases location for the given name.
        val dbFile = ctx.getDatabasePath("tempo.db")
        // Ensure the parent directory exists.
        dbFile.parentFile?.mkdirs()
        return dbFile.absolutePath
    }

    // App Context not initialized yet; use a temporary directory instead of throwing.
    val fallbackDir =
        File(
            System.getProperty("java.io.tmpdir") ?: ".",
            "tempo_db",
        )
    // The mkdirs result is not checked, so the path is returned even if creation fails.
    fallbackDir.mkdirs()
    return File(fallbackDir, "tempo.db").absolutePath
}
