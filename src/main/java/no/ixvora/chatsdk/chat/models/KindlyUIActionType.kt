/*
 * Pairs each chat UI action with its hyphenated string value, covering the chat bubble, the chat's
 * lifecycle, language changes and feedback.
 */
package no.ixvora.chatsdk.chat.models

// ui actions
enum class KindlyUIActionType(val value: String) {
    OPEN_CHAT_BUBBLE("open-chatbubble"),
    CLOSE_CHAT_BUBBLE("close-chatbubble"),
    END_CHAT("end-chat"),
    RESTART_CHAT("restart-chat"),
    DOWNLOAD_CHAT("download-chat"),
    DELETE_CHAT("delete-chat"),
    CHANGE_LANGUAGE("change-language"),
    SHOW_FEEDBACK("show-feedback"),
    SUBMIT_FEEDBACK("submit-feedback"),
    DISMISS_FEEDBACK("dismiss-feedback")
}
