/*
 * Maps message format kinds to their lowercase raw strings and back, matching case-insensitively.
 */
package no.ixvora.chatsdk.chat.domain

enum class MessageFormatType(val rawValue: String) {
    TXT("txt"),
    HTML("html");

    fun toRawValue(): String = this.rawValue

    companion object {
        fun fromRawValue(value: String?): MessageFormatType? {
            // A null or unrecognised value matches nothing and yields null.
            return values().firstOrNull { it.rawValue.equals(value, ignoreCase = true) }
        }
    }
}
