/*
 * Passes each Int unchanged to updateShortBreakMinutes on the held view model.
 */
package dev.mimetix.tempo

import dev.mimetix.tempo.ui.TempoViewModel

class UpdateShortBreakMinutes(private val viewModel: TempoViewModel) : (Int) -> Unit {
    override fun invoke(value: Int) = viewModel.updateShortBreakMinutes(value)
}
