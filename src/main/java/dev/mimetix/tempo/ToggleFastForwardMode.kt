/*
 * Passes each Boolean unchanged to toggleFastForwardMode on the held view model.
 */
package dev.mimetix.tempo

import dev.mimetix.tempo.ui.TempoViewModel

class ToggleFastForwardMode(private val viewModel: TempoViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = viewModel.toggleFastForwardMode(value)
}
