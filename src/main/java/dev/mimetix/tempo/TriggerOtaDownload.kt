package dev.mimetix.tempo

import dev.mimetix.tempo.ui.TempoViewModel

/**
 * Forwards straight to triggerOtaDownload with no arguments.
 */
class TriggerOtaDownload(private val viewModel: TempoViewModel) : () -> Unit {
    override fun invoke() = viewModel.triggerOtaDownload()
}
