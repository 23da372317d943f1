/*
 * Runs an over-the-air update flow as a state machine published through one StateFlow. A check
 * fetches a JSON descriptor, pulls fields out with regexes, compares them with the running build
 * and publishes UpdateAvailable, UpToDate, Idle or Error. startDownload proceeds only from
 * UpdateAvailable: it streams progress into Downloading, verifies the saved file's SHA-256 and
 * hands the file to the platform client to install. Coroutines run in the caller's scope and every
 * transition writes the same _status, so the latest write wins.
 */
package dev.mimetix.tempo.core.ota

import dev.mimetix.tempo.core.BuildInfo
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OtaManager(
    private val client: PlatformOtaClient = PlatformOtaClient(),
    private val scope: CoroutineScope
) {
    private val _status = MutableStateFlow<OtaStatus>(OtaStatus.Idle)
    val status: StateFlow<OtaStatus> = _status.asStateFlow()

    fun checkForUpdates(isManual: Boolean = false) {
        // A check during download or install would overwrite that progress state, so it is
        // ignored.
        if (_status.value is OtaStatus.Downloading || _status.value is OtaStatus.Installing) {
            return
        }

        // Captured before switching to Checking so a repeat find of the same update can keep its
        // earlier toast flag.
        val previousStatus = _status.value
        _status.value = OtaStatus.Checking(isManual)
        
        scope.launch {
            try {
                // A system property, when set, overrides the built-in check URL.
                val jsonString = client.fetchUrlText(System.getProperty("tempo.otaCheckUrl") ?: BuildInfo.OTA_CHECK_URL)
                if (jsonString.isNullOrBlank()) {
                    handleNoUpdate(isManual)
                    return@launch
                }
                
                val info = parseOtaJson(jsonString)
                if (info == null) {
                    handleNoUpdate(isManual)
                    return@launch
                }

                val currentVersionCode = client.getCurrentVersionCode()
                val currentBuildId = BuildInfo.BUILD_IDENTIFIER

                // Comparison : supports versionCode > commit hash
                val isNewer = if (info.versionCode > 0 && currentVersionCode > 0) {
                    info.versionCode > currentVersionCode || 
                    (info.versionCode == currentVersionCode && info.commit != "unknown" && !currentBuildId.endsWith("-${info.commit}"))
                } else {
                    info.commit != "unknown" && !currentBuildId.endsWith("-${info.commit}")
                }
                
                if (isNewer) {
                    val isAlreadyFoundSameUpdate = previousStatus is OtaStatus.UpdateAvailable && 
                            previousStatus.info.commit == info.commit && 
                            previousStatus.info.versionCode == info.versionCode
                    
                    // Manual checks never toast. A background check finding the same update keeps
                    // the old flag, so a dismissed toast stays dismissed.
                    val showToast = when {
                        isManual -> false
                        isAlreadyFoundSameUpdate -> previousStatus.showToast
                        else -> true
                    }
                    _status.value = OtaStatus.UpdateAvailable(info, showToast)
                } else {
                    handleNoUpdate(isManual)
                }
            } catch (t: Throwable) {
                // Fail gracefully for background checks
                if (isManual) {
                    _status.value = OtaStatus.Error(t.message ?: "Update check failed")
                    // Resets to Idle after 3 s only if the status is still Error, so a state set
                    // in the meantime is kept.
                    scope.launch {
                        delay(3000)
                        if (_status.value is OtaStatus.Error) {
                            _status.value = OtaStatus.Idle
                        }
                    }
                } else {
                    _status.value = OtaStatus.Idle
                }
            }
        }
    }

    /**
     * Manual checks show UpToDate for 3 s and then fall back to Idle unless something else
     * replaced it; background checks go straight to Idle.
     */
    private fun handleNoUpdate(isManual: Boolean) {
        if (isManual) {
            _status.value = OtaStatus.UpToDate(isManual = true)
            scope.launch {
                delay(3000)
                if (_status.value is OtaStatus.UpToDate) {
                    _status.value = OtaStatus.Idle
                }
            }
        } else {
            _status.value = OtaStatus.Idle
        }
    }

    fun startDownload() {
        val current = _status.value
        if (current !is OtaStatus.UpdateAvailable) return
        val info = current.info
        
        _status.value = OtaStatus.Downloading(info, 0f)
        
        scope.launch {
            val savedPath = client.downloadApk(info.downloadUrl) { progress: Float ->
                _status.value = OtaStatus.Downloading(info, progress)
            }
            
            // A null path and a hash mismatch both report "Download failed"; a null expected hash
            // never compares equal.
            if (savedPath == null || !matchesSha256(savedPath, info.sha256)) {
                _status.value = OtaStatus.Error("Download failed")
                return@launch
            }
            
            _status.value = OtaStatus.Installing(info)
            val result = client.installApk(savedPath)
            
            if (!result) {
                _status.value = OtaStatus.Error("Installation failed")
            } else {
                _status.value = OtaStatus.Idle
            }
        }
    }

    /**
     * Keeps the UpdateAvailable state and clears only its toast flag.
     */
    fun dismissToast() {
        val current = _status.value
        if (current is OtaStatus.UpdateAvailable && current.showToast) {
            _status.value = current.copy(showToast = false)
        }
    }

    /**
     * Resets from any state; an active download coroutine keeps running and its later writes
     * replace Idle.
     */
    fun dismiss() {
        _status.value = OtaStatus.Idle
    }

    /**
     * A missing string becomes "" and a missing number becomes 0. Only a blank downloadUrl rejects
     * the descriptor, and any exception also yields null.
     */
    private fun parseOtaJson(json: String): OtaVersionInfo? {
        return try {
            val versionCode = extractLong(json, "versionCode").toInt()
            val versionName = extractString(json, "versionName").ifEmpty { "0.0.0" }
            val downloadUrl = extractString(json, "downloadUrl")
            val commit = extractString(json, "commit")
            val changelog = extractString(json, "changelog")
            val sha256 = extractString(json, "sha256")
            val buildTime = extractString(json, "buildTime")
            val fileSize = extractLong(json, "fileSize")
            
            if (downloadUrl.isBlank()) return null
            
            OtaVersionInfo(
                versionCode = versionCode,
                versionName = versionName,
                commit = commit,
                buildTime = buildTime,
                changelog = changelog,
                downloadUrl = downloadUrl,
                sha256 = sha256,
                fileSize = fileSize
            )
        } catch (t: Throwable) {
            null
        }
    }

    private suspend fun matchesSha256(path: String, expected: String?): Boolean = withContext(Dispatchers.IO) {
        // Reads the whole file into memory on the IO dispatcher, then compares its lowercase hex
        // digest without regard to case.
        val digest = MessageDigest.getInstance("SHA-256").digest(File(path).readBytes())
        digest.joinToString("") { "%02x".format(it) }.equals(expected, ignoreCase = true)
    }

    private fun extractString(json: String, key: String): String {
        // Takes the first occurrence of the key anywhere in the text and captures up to the next
        // double quote.
        val regex = """"$key"\s*:\s*"([^"]*)"""".toRegex()
        return regex.find(json)?.groupValues?.get(1) ?: ""
    }

    private fun extractLong(json: String, key: String): Long {
        // Matches unsigned digits only; a value too large for Long gives null from toLongOrNull
        // and so 0.
        val regex = """"$key"\s*:\s*(\d+)""".toRegex()
        return regex.find(json)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
    }
}
