/*
 * Named screens of the chat SDK, plus a NONE value.
 */
package no.ixvora.chatsdk.chat.sdk.data.core

enum class KindlyScreen {
    NONE,
    CHAT,
    SETTINGS,
    LANGUAGE,
    IMAGE_PREVIEW,
    FILE_PREVIEW,
    DOWNLOAD,
    WEB_VIEW,
    FEEDBACK_FORM
}
