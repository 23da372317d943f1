/*
 * Passes each chosen ThemePreference, which its type keeps non-null, unchanged to
 * updateThemePreference on the held view model.
 */
package dev.mimetix.tempo

import dev.mimetix.tempo.domain.model.ThemePreference
import dev.mimetix.tempo.ui.TempoViewModel

class UpdateThemePreference(private val viewModel: TempoViewModel) : (ThemePreference) -> Unit {
    override fun invoke(value: ThemePreference) = viewModel.updateThemePreference(value)
}
