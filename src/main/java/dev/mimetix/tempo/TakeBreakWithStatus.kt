/*
 * Passes the nullable FocusQualityStatus, null included, unchanged to takeBreakWithStatus on the
 * held view model.
 */
package dev.mimetix.tempo

import dev.mimetix.tempo.domain.model.FocusQualityStatus
import dev.mimetix.tempo.ui.TempoViewModel

class TakeBreakWithStatus(private val viewModel: TempoViewModel) : (FocusQualityStatus?) -> Unit {
    override fun invoke(value: FocusQualityStatus?) = viewModel.takeBreakWithStatus(value)
}
