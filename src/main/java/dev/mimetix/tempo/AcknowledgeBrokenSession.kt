/*
 * Adapts acknowledgeBrokenSession on the held view model into a no-argument function object.
 */
package dev.mimetix.tempo

import dev.mimetix.tempo.ui.TempoViewModel

class AcknowledgeBrokenSession(private val viewModel: TempoViewModel) : () -> Unit {
    override fun invoke() = viewModel.acknowledgeBrokenSession()
}
