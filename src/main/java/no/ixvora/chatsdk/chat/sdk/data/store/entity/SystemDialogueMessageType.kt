/*
 * Turns raw dialogue message type strings into enum constants, with UNKNOWN as the fallback.
 */
package no.ixvora.chatsdk.chat.sdk.data.store.entity

enum class SystemDialogueMessageType(val rawValue: String) {
    REQUEST("request"),
    START("start"),
    END("end"),
    CANCEL("cancel"),
    LIVE_TRANSLATION_START("live_translation_start"),
    LIVE_TRANSLATION_END("live_translation_end"),
    COMPLIANCE("compliance"),
    UNKNOWN("unknown");

    companion object {
        fun fromString(value: String?): SystemDialogueMessageType {
            // Matching ignores case, so "START" gives START, and null or unlisted values give
            // UNKNOWN.
            return values().firstOrNull { it.rawValue.equals(value, ignoreCase = true) } ?: UNKNOWN
        }
    }
}
