/*
 * Language setting whose code, name and active flag may each be null.
 */
package no.ixvora.chatsdk.chat.domain.entites

data class SettingLanguage(
    val code: String?,
    val name: String?,
    val active: Boolean?
)
