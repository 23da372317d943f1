/*
 * Lists language choices, each labelled in its own script, plus a system option.
 */
package dev.mimetix.tempo.domain.model

enum class LanguagePreference(val label: String) {
    SYSTEM("System"),
    EN("English"),
    ZH_HANS("简体中文"),
    ZH_HANT("繁體中文"),
}
