/*
 * Passes each Boolean unchanged to updateSoundAndHaptics on the held view model.
 */
package dev.mimetix.tempo

import dev.mimetix.tempo.ui.TempoViewModel

class UpdateSoundAndHaptics(private val viewModel: TempoViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = viewModel.updateSoundAndHaptics(value)
}
