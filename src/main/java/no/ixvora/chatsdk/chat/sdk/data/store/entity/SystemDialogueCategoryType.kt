/*
 * Turns a raw category string into an enum constant, with UNKNOWN as the fallback.
 */
package no.ixvora.chatsdk.chat.sdk.data.store.entity

enum class SystemDialogueCategoryType(val rawValue: String) {
    TAKEOVER("takeover"),
    UNKNOWN("unknown");

    companion object {
        fun fromString(value: String?): SystemDialogueCategoryType {
            // Matching ignores case, and null or unmatched input gives UNKNOWN.
            return values().firstOrNull { it.rawValue.equals(value, ignoreCase = true) } ?: UNKNOWN
        }
    }
}
