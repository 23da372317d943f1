/*
 * Passes each Int unchanged to updateSessionsBeforeLongBreak on the held view model.
 */
package dev.mimetix.tempo

import dev.mimetix.tempo.ui.TempoViewModel

class UpdateSessionsBeforeLongBreak(private val viewModel: TempoViewModel) : (Int) -> Unit {
    override fun invoke(value: Int) = viewModel.updateSessionsBeforeLongBreak(value)
}
