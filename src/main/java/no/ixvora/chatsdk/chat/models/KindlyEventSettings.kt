/*
 * Immutable settings payload carried by the load event emitted from KindlyEventManager.
 */
package no.ixvora.chatsdk.chat.models

data class KindlyEventSettings(
    val name: String,
    val id: String,
    val languages: List<KindlyEventLanguage>,
    val style: KindlyEventStyle
)
