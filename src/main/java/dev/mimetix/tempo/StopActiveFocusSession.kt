/*
 * Calls stopActiveFocusSession on the held view model each time it is invoked.
 */
package dev.mimetix.tempo

import dev.mimetix.tempo.ui.TempoViewModel

class StopActiveFocusSession(private val viewModel: TempoViewModel) : () -> Unit {
    override fun invoke() = viewModel.stopActiveFocusSession()
}
