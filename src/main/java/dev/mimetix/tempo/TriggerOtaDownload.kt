package dev.mimetix.tempo

import dev.mimetix.tempo.ui.TempoViewModel

/**
 * Visible only in this file; forwards straight to triggerOtaDownload with no arguments.
 */
class TriggerOtaDownload(private val viewModel: TempoViewModel) : () -> Unit {
    override fun invoke() = viewModel.triggerOtaDownload()
}
