/*
 * Passes each Long unchanged to deleteSession on the held view model.
 */
package dev.mimetix.tempo

import dev.mimetix.tempo.ui.TempoViewModel

class DeleteSession(private val viewModel: TempoViewModel) : (Long) -> Unit {
    override fun invoke(value: Long) = viewModel.deleteSession(value)
}
