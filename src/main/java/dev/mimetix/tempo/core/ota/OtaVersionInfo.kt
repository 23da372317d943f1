/*
 * Describes one published build: its version, commit, build time, changelog and download URL, with
 * an optional checksum and a file size that defaults to zero.
 */
package dev.mimetix.tempo.core.ota

data class OtaVersionInfo(
    val appName: String = "Tempo",
    val applicationId: String = "dev.mimetix.tempo",
    val versionCode: Int,
    val versionName: String,
    val commit: String,
    val buildTime: String,
    val changelog: String,
    val downloadUrl: String,
    val versionedUrl: String? = null,
    val sha256: String? = null,
    val fileSize: Long = 0L
)
