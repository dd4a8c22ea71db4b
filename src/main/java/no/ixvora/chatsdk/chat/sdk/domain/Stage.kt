/*
 * Setup stages, each with a string value equal to its name, so a stored string maps back through
 * fromValue.
 */
package no.ixvora.chatsdk.chat.sdk.domain

internal enum class Stage(val value: String) {
    NONE("NONE"),
    STARTED("STARTED"),
    SETTINGS_LOADED("SETTINGS_LOADED"),
    CONNECTED_TO_KINDLY("CONNECTED_TO_KINDLY"),
    CONNECTED_TO_PUSHER("CONNECTED_TO_PUSHER");

    // from value
    companion object {
        /**
         * Matching is case-sensitive, and unknown strings give NONE, so "started" gives NONE.
         */
        fun fromValue(value: String): Stage {
            return entries.find { it.value == value } ?: NONE
        }
    }
}
