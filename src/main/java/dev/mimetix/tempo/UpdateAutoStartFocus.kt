/*
 * Passes each Boolean unchanged to updateAutoStartFocus on the held view model.
 */
package dev.mimetix.tempo

import dev.mimetix.tempo.ui.TempoViewModel

class UpdateAutoStartFocus(private val viewModel: TempoViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = viewModel.updateAutoStartFocus(value)
}
