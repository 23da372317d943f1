/*
 * Calls the same triggerOtaDownload that TriggerOtaDownload calls, adding no behaviour of its own.
 */
package dev.mimetix.tempo

import dev.mimetix.tempo.ui.TempoViewModel

class TriggerOtaDownloadAlt(private val viewModel: TempoViewModel) : () -> Unit {
    override fun invoke() = viewModel.triggerOtaDownload()
}
