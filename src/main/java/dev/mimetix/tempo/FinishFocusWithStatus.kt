/*
 * Passes the chosen FocusQualityStatus, which its type keeps non-null, unchanged to
 * finishFocusWithStatus on the held view model.
 */
package dev.mimetix.tempo

import dev.mimetix.tempo.domain.model.FocusQualityStatus
import dev.mimetix.tempo.ui.TempoViewModel

class FinishFocusWithStatus(private val viewModel: TempoViewModel) : (FocusQualityStatus) -> Unit {
    override fun invoke(value: FocusQualityStatus) = viewModel.finishFocusWithStatus(value)
}
