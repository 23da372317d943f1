/*
 * Passes each Int unchanged to extendFocusSession on the held view model.
 */
package dev.mimetix.tempo

import dev.mimetix.tempo.ui.TempoViewModel

class ExtendFocusSession(private val viewModel: TempoViewModel) : (Int) -> Unit {
    override fun invoke(value: Int) = viewModel.extendFocusSession(value)
}
