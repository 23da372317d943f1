/*
 * Calls dismissToast on the held view model each time it is invoked.
 */
package dev.mimetix.tempo

import dev.mimetix.tempo.ui.TempoViewModel

class DismissToast(private val viewModel: TempoViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissToast()
}
