/*
 * Passes each Int unchanged to updateLongBreakMinutes on the held view model.
 */
package dev.mimetix.tempo

import dev.mimetix.tempo.ui.TempoViewModel

class UpdateLongBreakMinutes(private val viewModel: TempoViewModel) : (Int) -> Unit {
    override fun invoke(value: Int) = viewModel.updateLongBreakMinutes(value)
}
