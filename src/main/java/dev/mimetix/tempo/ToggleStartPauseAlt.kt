/*
 * Calls the same toggleStartPause that ToggleStartPause calls, adding no behaviour of its own.
 */
package dev.mimetix.tempo

import dev.mimetix.tempo.ui.TempoViewModel

class ToggleStartPauseAlt(private val viewModel: TempoViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleStartPause()
}
