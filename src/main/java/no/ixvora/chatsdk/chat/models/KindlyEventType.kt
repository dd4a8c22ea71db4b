/*
 * Pairs each chat event kind with its string value; every value shares the "kindly:" prefix.
 */
package no.ixvora.chatsdk.chat.models

enum class KindlyEventType(val value: String) {
    LOAD("kindly:load"),
    MESSAGE("kindly:message"),
    BUTTON_CLICK("kindly:buttonclick"),
    UI("kindly:ui"),
    GLOBAL_ICON("kindly:globalicon"),
    STATE("kindly:state")
}
