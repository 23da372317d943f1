/*
 * Passes each Boolean unchanged to updateAutoUpdateEnabled on the held view model.
 */
package dev.mimetix.tempo

import dev.mimetix.tempo.ui.TempoViewModel

class UpdateAutoUpdateEnabled(private val viewModel: TempoViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = viewModel.updateAutoUpdateEnabled(value)
}
