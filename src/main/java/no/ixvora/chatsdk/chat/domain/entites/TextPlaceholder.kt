/*
 * Holds one nullable text per language code; all four arguments must be given, even if null.
 */
package no.ixvora.chatsdk.chat.domain.entites

data class TextPlaceholder (
    val en: String?,
    val nb: String?,
    val nn: String?,
    val sv: String?
)
