/*
 * Passes each Int unchanged to adjustCurrentDurationMinutes on the held view model.
 */
package dev.mimetix.tempo

import dev.mimetix.tempo.ui.TempoViewModel

class AdjustCurrentDurationMinutes(private val viewModel: TempoViewModel) : (Int) -> Unit {
    override fun invoke(value: Int) = viewModel.adjustCurrentDurationMinutes(value)
}
