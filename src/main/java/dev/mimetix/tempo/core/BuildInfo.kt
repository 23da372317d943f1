/*
 * Compile-time constants for this build: the dev flag, the build identifier, the version name and
 * the update-check address.
 */
package dev.mimetix.tempo.core

object BuildInfo {
    const val IS_DEV_BUILD: Boolean = true
    const val BUILD_IDENTIFIER: String = "202611020001-8ce462c"
    const val VERSION_NAME: String = "0.0.0"
    const val OTA_CHECK_URL: String = "https://updates.example/tempo/latest.json"
}
