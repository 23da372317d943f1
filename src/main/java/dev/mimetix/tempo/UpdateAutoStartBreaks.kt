/*
 * Passes each Boolean unchanged to updateAutoStartBreaks on the held view model.
 */
package dev.mimetix.tempo

import dev.mimetix.tempo.ui.TempoViewModel

class UpdateAutoStartBreaks(private val viewModel: TempoViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = viewModel.updateAutoStartBreaks(value)
}
