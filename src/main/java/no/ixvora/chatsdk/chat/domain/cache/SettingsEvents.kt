/*
 * Lists the closed set of settings events. CancelChat and StartOver accept a null language, but
 * LanguageChanged needs one.
 */
package no.ixvora.chatsdk.chat.domain.cache

sealed class SettingsEvents {
  data class CancelChat(val language:String?): SettingsEvents()
  data class LanguageChanged(val language:String): SettingsEvents()
  data class StartOver(val language:String?): SettingsEvents()
  object StartOverCompleted: SettingsEvents()
  object StartOverFailed: SettingsEvents()
}
