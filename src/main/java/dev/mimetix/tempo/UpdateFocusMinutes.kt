/*
 * Passes each Int unchanged to updateFocusMinutes on the held view model.
 */
package dev.mimetix.tempo

import dev.mimetix.tempo.ui.TempoViewModel

class UpdateFocusMinutes(private val viewModel: TempoViewModel) : (Int) -> Unit {
    override fun invoke(value: Int) = viewModel.updateFocusMinutes(value)
}
