/*
 * Enumerates event exchange kinds, each paired with its lowercase snake_case string value.
 */
package no.ixvora.chatsdk.chat.models

enum class KindlyEventExchangeType(val value: String) {
    DIALOGUE("dialogue"),

    FALLBACK("fallback"),

    GREETING("greeting"),

    SYSTEM_DIALOGUE("system_dialogue"),

    USER_SAYS("user_says")
}
