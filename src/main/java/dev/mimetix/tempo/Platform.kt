package dev.mimetix.tempo

interface Platform {
    val name: String
}

/**
 * Each target supplies its own actual; shared code sees only Platform.
 */
expect fun getPlatform(): Platform
