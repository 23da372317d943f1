/*
 * Binds a TempoViewModel so that calling this object runs startNextFocusSession, wherever a
 * no-argument callback is expected.
 */
package dev.mimetix.tempo

import dev.mimetix.tempo.ui.TempoViewModel

/**
 * Function reference to [TempoViewModel.startNextFocusSession].
 */
class StartNextFocusSessionAction(private val receiver: TempoViewModel) : () -> Unit {
    override fun invoke() {
        receiver.startNextFocusSession()
    }
}
