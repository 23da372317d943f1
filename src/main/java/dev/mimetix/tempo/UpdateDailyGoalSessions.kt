/*
 * Passes each Int unchanged to updateDailyGoalSessions on the held view model.
 */
package dev.mimetix.tempo

import dev.mimetix.tempo.ui.TempoViewModel

class UpdateDailyGoalSessions(private val viewModel: TempoViewModel) : (Int) -> Unit {
    override fun invoke(value: Int) = viewModel.updateDailyGoalSessions(value)
}
