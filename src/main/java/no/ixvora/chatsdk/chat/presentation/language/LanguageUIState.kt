/*
 * Represents the language screen's state: a default before loading, or a completed load carrying a
 * possibly null list.
 */
package no.ixvora.chatsdk.chat.presentation.language

import no.ixvora.chatsdk.chat.domain.entites.SettingLanguage

sealed class LanguageUIState {
    object DefaultState : LanguageUIState()
    data class LanguagesCompleted(val list: List<SettingLanguage>?) : LanguageUIState()
}
