/*
 * Calls manualCheckForUpdates on the held view model each time it is invoked.
 */
package dev.mimetix.tempo

import dev.mimetix.tempo.ui.TempoViewModel

class ManualCheckForUpdates(private val viewModel: TempoViewModel) : () -> Unit {
    override fun invoke() = viewModel.manualCheckForUpdates()
}
