/*
 * Passes each chosen LanguagePreference, which its type keeps non-null, unchanged to
 * updateLanguagePreference on the held view model.
 */
package dev.mimetix.tempo

import dev.mimetix.tempo.domain.model.LanguagePreference
import dev.mimetix.tempo.ui.TempoViewModel

class UpdateLanguagePreference(private val viewModel: TempoViewModel) : (LanguagePreference) -> Unit {
    override fun invoke(value: LanguagePreference) = viewModel.updateLanguagePreference(value)
}
