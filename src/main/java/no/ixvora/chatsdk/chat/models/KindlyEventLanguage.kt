/*
 * Describes one language by code and name; isDefault is false unless set.
 */
package no.ixvora.chatsdk.chat.models

data class KindlyEventLanguage(
    val code: String,
    val name: String,
    val isDefault: Boolean = false
)
