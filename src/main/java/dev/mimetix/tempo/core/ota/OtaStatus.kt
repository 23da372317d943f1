/*
 * Sealed set of update states: idle, checking, up to date, update available, downloading with
 * progress, installing, or an error that carries a message.
 */
package dev.mimetix.tempo.core.ota

sealed interface OtaStatus {
    object Idle : OtaStatus
    data class Checking(val isManual: Boolean = false) : OtaStatus
    data class UpToDate(val isManual: Boolean = false) : OtaStatus
    data class UpdateAvailable(val info: OtaVersionInfo, val showToast: Boolean = false) : OtaStatus
    data class Downloading(val info: OtaVersionInfo, val progress: Float) : OtaStatus
    data class Installing(val info: OtaVersionInfo) : OtaStatus
    data class Error(val message: String) : OtaStatus
}
